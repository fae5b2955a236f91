package util;

import play.Logger;
import play.Play;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

/** Configures {@link Logger}.
 * <p>
 * This is required because Logger in Play! 1.2.4 is non functional unless
 * initialized.
 *
 */
@OnApplicationStart
public class LoggerConfigurer extends Job {

    @Override
    public void doJob() throws Exception {
        // Runs once at application start. recordCaller is true only when
        // application.log.recordCaller is "true" in any letter case; it defaults to false.
        Logger.init();
        Logger.recordCaller = Boolean.valueOf(
                Play.configuration.getProperty("application.log.recordCaller", "false"));
        Logger.debug("configured logger - needed because of bug in play 1.2.4 - "
                + "https://play.lighthouseapp.com/projects/57987/tickets/1448-logger-caller-class-name");
    }

}
