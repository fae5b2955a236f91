/*
 * Collects diagnostic material for a help page and either hands it back as a zip download or
 * queues it for sending. index shows the console log size, the log files of each connected server
 * and registration details. liveRebelFeedback gathers the chosen files plus a comments text file
 * and passes them to prepareZipArchive, which stages copies in a temporary folder under the data
 * directory and zips them. Queued archives are tracked by FeedbackSender under an id, which status
 * and pollStatus use to report progress and outcome.
 */
package controllers;

import com.google.gson.JsonObject;

import controllers.util.At;
import controllers.util.Tab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.NoResultException;

import jobs.FeedbackSender;
import jobs.Maybe;

import models.AboutInfo;
import models.LogFile;
import models.Server;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.ZipUtil;

import play.Logger;
import play.Play;
import play.db.jpa.Transactional;
import play.mvc.Http;
import play.mvc.With;
import play.utils.Properties;

import util.DataDir;
import util.FileUtil;

@With(Secure.class)
@At(Tab.HELP)
public class Feedback extends BaseController {

	/**
	 * System property naming a logs folder; when set, it takes priority over the data-directory
	 * and application paths in getLiveRebelLogFile.
	 */
	private static final String LIVEREBEL_LOGS_DIR = "liverebel.logs.dir";
	private static final String LOGS_DIR = "logs";
	private static final String LOGS_LR_CENTER_LOG_FILE = "lr-center.log";
	private static final String LOGS_LR_CENTER_LOG_PATH = LOGS_DIR + "/" + LOGS_LR_CENTER_LOG_FILE;

	@Transactional(readOnly=true)
    public static void index(String reportedMsg) {
        File file = getLiveRebelLogFile();
        long size = file.length();
        
        // The division truncates toward zero, so 1536 bytes shows as 1 kB and 500 bytes as 0 kB; a
        // missing log file has length 0.
        if(size != 0){
            size = (long) (size / 1024.0);
        }
        
        renderArgs.put("lrConsoleSize", size + " kB");
        
        // The map is keyed by server id so the view can look up each connected server's log files.
        List<Server> servers = Server.getConnected();
	    Map<String,List<LogFile>> logFiles = new HashMap<String,List<LogFile>>();
	    for(Server server : servers) {
	        List<models.LogFile> files = LogFile.findAllByServer(server);
	        logFiles.put(server.id, files);
	    }
		
	    renderArgs.put("servers", servers);
        renderArgs.put("logFiles", logFiles);
        
        renderArgs.put("reportedMsg", reportedMsg);
        
        Map<String, String> regInfo = Setup.getRegistrationInformation();
	    renderArgs.put("regInfo", regInfo);
        
        render();
    }
    
    @Transactional(readOnly=true)
    public static void serveConsoleLogFile() {
        renderBinary(getLiveRebelLogFile());
    }

    @Transactional(readOnly=true)
    public static void liveRebelFeedback(boolean lrConsoleLog, String[] logFiles, String error, String comments,
                                         String feedbackType) {
        List<File> includeInZip = new ArrayList<File>();
        
        if(lrConsoleLog) {
            File consoleFile = getLiveRebelLogFile();
            if (consoleFile.exists()) {
                includeInZip.add(consoleFile);
            }
        }
        
        // A request with no files selected binds to null, so an empty array lets the loop run zero
        // times.
        if(logFiles == null) {
            logFiles = new String[0];
        }
        
        
        // Unknown ids are skipped whether the lookup returns null or throws NoResultException, so
        // one bad id does not stop the rest.
        for(String logFile : logFiles) {
            try {
                LogFile file = LogFile.findById(logFile);
                if(file!=null)
                	includeInZip.add(file.getFile());
            } catch (NoResultException e) {
                Logger.error("Could not find log file " + logFile, e);
            }
        }
        
        OutputStreamWriter fw = null;
        try {
            // The temp file's generated name becomes the entry name inside the zip, and the error
            // text, if any, comes before the comments.
            File commentsFile =  File.createTempFile("feedback-comments-", ".txt");
            fw = new OutputStreamWriter(new FileOutputStream(commentsFile), "UTF-8");
            
            if(error != null) {
                fw.write(error);
                fw.write("\n");
            }
            fw.write(comments);
            includeInZip.add(commentsFile);
        } catch (IOException e) {
            Logger.debug("Unable to create comments file", e);
        }
        finally{
            IOUtils.closeQuietly(fw);
        }
        
        // With type "download" the zip is streamed back to the browser; any other value queues it
        // through FeedbackSender and renders the status page for the returned id.
        File feedbackFile = prepareZipArchive(includeInZip);
        if("download".equals(feedbackType)) {
            renderBinary(feedbackFile, "liverebel-feedback.zip");

        }
        else {
            status(FeedbackSender.add(feedbackFile));
        }
    }

    private static File prepareZipArchive(List<File> files) {
        File dataDir = DataDir.get();
        File feedbackDir = new File(dataDir, "feedback");
        if(!feedbackDir.exists()) {
            if(!feedbackDir.mkdir()) {
                throw new RuntimeException("Unale to create feedback folder");
            }
        }
        
        File currentFeedbackDir = null;
        try {
            // createTempFile is used only to get a unique name, which is then deleted and
            // recreated as a directory to stage the copies.
            currentFeedbackDir = File.createTempFile("zt-feedback-", "-temp", feedbackDir);
            FileUtils.forceDelete(currentFeedbackDir);
            FileUtils.forceMkdir(currentFeedbackDir);
            
            // installation.properties is written first, so a selected file with that same name
            // goes through the collision branch below.
            createInstallationPropertiesFile(currentFeedbackDir);
            
            for(File file : files) {
                File targetFile = new File(currentFeedbackDir, file.getName());
                // Files sharing a name get a fresh unique name of the form name-random-unique, so
                // no copy overwrites another.
                if(targetFile.exists()) {
                    targetFile = File.createTempFile(file.getName() + "-", "-unique", currentFeedbackDir);
                }
                FileUtil.copyFile(file, targetFile);
            }
            
            // The zip sits beside the staging folder in the feedback directory and keeps its name
            // plus ".zip", so it survives the cleanup in finally.
            File feedbackZipFile = new File(feedbackDir, currentFeedbackDir.getName() + ".zip");
            ZipUtil.pack(currentFeedbackDir, feedbackZipFile);
            return feedbackZipFile;
            
        } catch (IOException e) {
            Logger.debug(e, "Unable to create feedback zip archive");
            // On an IOException the caller receives an unchecked exception instead of an archive.
            throw new RuntimeException("Unable to create feedback zip archive", e);
        }
        finally{
            // The staging folder is removed on both success and failure; only the zip is kept.
            FileUtils.deleteQuietly(currentFeedbackDir);
        }
        
    }

    private static void createInstallationPropertiesFile(File currentFeedbackDir) {
        FileOutputStream fos = null;
        try {
            File file = new File(currentFeedbackDir, "installation.properties");
            
            Properties props = new Properties();
            Map<String, String> registrationInformation = Setup.getRegistrationInformation();
            // Without registration details only the version is recorded; failures are logged at
            // debug level and the archive is built anyway.
            if(registrationInformation != null) {
                props.put("Name", registrationInformation.get("Name"));
                props.put("Organization", registrationInformation.get("Organization"));
                props.put("Email", registrationInformation.get("Email"));
            }
            props.put("liverebel_version",AboutInfo.getInstance().getVersion());
            
            fos = new FileOutputStream(file);
            props.store(fos);
        } catch (IOException e) {
            Logger.debug(e, "Unable to create installation.properties file for feedback purposes");
        }
        finally{ 
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Checks the logs-dir property first, then logs/lr-center.log under the zt-datadir property,
     * then the same relative path in the Play application. The result may not exist.
     */
    private static File getLiveRebelLogFile() {
        File rtrnFile = null;
        String logsDir = System.getProperty(LIVEREBEL_LOGS_DIR);
        if (logsDir != null) {
            rtrnFile = new File(logsDir, LOGS_LR_CENTER_LOG_FILE);
        } else {
            final String dataDir = System.getProperty("zt-datadir");
            if (dataDir != null) {
                rtrnFile = new File(new File(dataDir), LOGS_LR_CENTER_LOG_PATH);
            }
        }

        /**
         * try with log in play
         */
        if (rtrnFile == null || !rtrnFile.exists()) {
            rtrnFile = Play.getFile(LOGS_LR_CENTER_LOG_PATH);
        }

        return rtrnFile;
    }
    
    @Transactional(readOnly=true)
    public static void status(Long id){
    	if(id == null) index(null);
    	boolean running = FeedbackSender.contains(id);
    	Maybe<?> result = FeedbackSender.getResult(id);
    	// An id that is neither queued nor finished is unknown, so the page answers 404.
    	if(!running && result == null) {
    		notFound();
    	}
    	Throwable error = result == null ? null : result.getException();
    	render(id, running, error);
    }
    
    @Transactional(readOnly=true)
	public static JsonObject pollStatus(Long id) {
		// While the job is still queued, ok() ends the action with an empty 200 response, so the
		// client keeps polling.
		if(FeedbackSender.contains(id)){
			ok();
		}
		
		Maybe<?> result = FeedbackSender.getResult(id);
		if (result == null) {
			notFound();
		}
    	Throwable error = result == null ? null : result.getException();
    	
		MessageHelper mh = new MessageHelper();
		
		// The message reports the exception's simple class name and message, for example
		// "IOException: timeout".
		if (error != null) {
			mh.addErrorMessage("We were unable to send the feedback to LiveRebel support: %s: %s", error.getClass().getSimpleName(), error.getMessage());
		}
		else {
			mh.addSuccessMessage("The feedback was successfully sent to LiveRebel support.");
		}
		return mh.addMessagesToJsonResponse();
	}
	
	static String getRequestInfo() {
		// Each value of a multi-valued parameter gets its own line, so a=[1,2] yields
		// "a=1\na=2\n".
		Set<Map.Entry<String, String[]>> entrySet = Http.Request.current().params.all().entrySet();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> entry : entrySet) {
			String[] paramValues = entry.getValue();
			if (paramValues != null) {
				for (String paramValue : paramValues) {
					sb.append(entry.getKey()).append("=").append(paramValue).append("\n");
				}
			}
		}
		return sb.toString();
	}
}
