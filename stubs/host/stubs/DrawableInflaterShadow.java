/*
 * Host part: on a phone the system class loader holds the framework's classes, so the drawables
 * that name a framework class (a ProgressBar's spinner) inflate through resources that the support
 * library wraps. Under Robolectric that loader is the JVM's own, and its copy of the framework
 * classes is not the one in use; the inflater gets the framework's class loader instead.
 */
package stubs;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(DrawableInflater.class)
public class DrawableInflaterShadow {
    @RealObject
    private DrawableInflater inflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        Shadow.invokeConstructor(DrawableInflater.class, inflater, ClassParameter.from(Resources.class, res),
                ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
    }
}
