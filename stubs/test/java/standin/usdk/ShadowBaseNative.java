/*
 * Part of the native-core stand-in (see NativeCore): no library is loaded.
 */
package standin.usdk;

import com.galdarix.uhome.base.service.BaseNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseNative.class)
public class ShadowBaseNative {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
