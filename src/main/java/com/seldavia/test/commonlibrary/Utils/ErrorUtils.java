/*
 * Lazily creates one shared instance that holds two empty error lists; initErr has an empty body,
 * so nothing here fills them.
 */
package com.seldavia.test.commonlibrary.Utils;

import com.seldavia.test.commonlibrary.Beans.ErrModel;

import java.util.ArrayList;
import java.util.List;

public class ErrorUtils {
    List<ErrModel> loginErrList = new ArrayList<>();
    List<ErrModel> configErrList = new ArrayList<>();
    private static ErrorUtils errorUtils;

    public  static ErrorUtils getInstance(){
        if (errorUtils == null) {
            errorUtils = new ErrorUtils();
        }
        return errorUtils;
    }


    public  static   void initErr(){
    }

}
