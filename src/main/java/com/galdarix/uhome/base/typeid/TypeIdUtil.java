package com.galdarix.uhome.base.typeid;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class TypeIdUtil {

    /**
     * Trims the type ids of the list in place and drops the empty and repeated ones, keeping the
     * order.
     */
    public static void prepare(ArrayList<String> typeIds) {
        LinkedHashSet<String> kept = new LinkedHashSet<String>();
        for (String id : typeIds) {
            if (id != null && !TextUtils.isEmpty(id.trim())) {
                kept.add(id.trim());
            }
        }
        typeIds.clear();
        typeIds.addAll(kept);
    }
}
