/*
 * Part of the native-core stand-in (see NativeCore): the LAN search module.
 */
package standin.usdk;

import com.galdarix.uhome.search.service.SearchNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SearchNative.class)
public class ShadowSearchNative {
    @RealObject
    private SearchNative realObject;

    @Implementation
    protected int searchStart() {
        NativeCore.setSearchRunning(realObject, true);
        return 0;
    }

    @Implementation
    protected int searchStop() {
        NativeCore.setSearchRunning(realObject, false);
        return 0;
    }

    @Implementation
    protected int searchNetworkChange(String json) {
        throw NativeCore.notSimulated("searchNetworkChange");
    }
}
