/*
 * Runs TransactionalEnhancer on application classes as Play enhances them, and turns any enhancer
 * failure into an UnexpectedException that names the class.
 */
package util;

import play.PlayPlugin;
import play.classloading.ApplicationClasses;
import play.exceptions.UnexpectedException;

public class TransactionalEnhancerPlugin extends PlayPlugin {

    @Override
    public void enhance(ApplicationClasses.ApplicationClass applicationClass) throws Exception {
        final String name = applicationClass.name;
        // Skips the enhancer itself and controllers.* classes other than controllers.util.*:
        // controllers.Foo is left alone, while models.Version and controllers.util.Foo are
        // enhanced.
        if (!"util.TransactionalEnhancer".equals(name)
                && !(name.startsWith("controllers.")
                && !name.startsWith("controllers.util."))) {
            try {
                new TransactionalEnhancer().enhanceThisClass(applicationClass);
            } catch (Exception e) {
                throw new UnexpectedException("While applying on " + name, e);
            }
        }
    }

}
