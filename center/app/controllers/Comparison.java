/*
 * Play controller actions that compare two versions of an application and turn the result into
 * pages, JSON and downloads. Comparisons run as CompareTask jobs through CompareHandler.
 * checkCompatibility and JSON requests to compare block on waitFor, while the HTML path of compare
 * only reads a finished result or queues the task. A page can then poll isComparing and fetch rows
 * through getDiffItems. compareResource shows one resource in both versions, and the two policy
 * actions load or create the Diff for a version pair, build policy XML with PolicyUtil and serve
 * it alone or inside a copy of the target archive.
 */
package controllers;

import com.google.gson.JsonPrimitive;
import com.talnolio.liverebel.diff.result.DiffItem;
import com.talnolio.liverebel.diff.result.DiffResult;
import com.talnolio.liverebel.diff.result.Level;

import controllers.util.At;
import controllers.util.Tab;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jobs.CompareHandler;
import jobs.CompareTask;

import models.Application;
import models.Diff;
import models.DiffItemComment;
import models.Resource;
import models.Version;
import models.util.DiffItemJsonSerializer;
import models.util.DiffResultJsonSerializer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.zeroturnaround.zip.ZipUtil;

import play.Logger;
import play.Play;
import play.data.validation.Required;
import play.db.jpa.Transactional;
import play.mvc.With;

import util.ErrorUtil;
import util.PolicyUtil;
import util.VersionNumberComparator;

/**
 * Actions run with the Secure controller's interceptors and inside a read-only JPA transaction.
 */
@With(Secure.class)
@At(Tab.APPLICATIONS)
@Transactional(readOnly = true)
public class Comparison extends BaseController {

    /**
     * Blocks until the comparison of baseId against verId is done and renders the name of its
     * highest level; a result with no level becomes NOP, so the template always gets a value.
     */
    public static void checkCompatibility(String appId, String verId, String baseId) throws Throwable {

        DiffResult diff = CompareHandler.waitFor(new CompareTask(appId, baseId, verId));
        Level l = diff.getMaxLevel();
        if (l == null) l = Level.NOP;

        String level = l.toString();

        render(appId, verId, baseId, level);
    }

    /**
     * Renders the comparison page for verId against baseId, or the whole DiffResult as JSON when
     * the request asks for JSON; the boolean flags reach the template unchanged.
     */
    public static void compare(String appId, String verId, String baseId, Set<String> serverIds,
                               boolean full, boolean activate,
                               boolean redeploySupported, boolean offlineSupported,
                               boolean dirForward) throws Throwable {
        Application app = Activation.findWebApp(appId);
        ErrorUtil.checkAppExists(appId, app);
        Version ver = null;
        // verId is optional; without it newVer is null and no comparison task is built.
        if (verId != null) {
            ver = Activation.findVersion(app, verId);
            ErrorUtil.checkVersionExists(appId, verId, ver);
        }

        Version base = null;
        // When baseId is missing or equals verId, both sides are the same Version, e.g. base 3 and
        // ver 3 give oldVer and newVer both version 3.
        if (baseId != null && !baseId.equals(verId)) {
            base = Activation.findVersion(app, baseId);
            ErrorUtil.checkVersionExists(appId, baseId, base);
        } else {
            base = ver;
        }

        // Built base first, in the same argument order as checkCompatibility and getDiffItems; the
        // task exists only when both ids are given.
        CompareTask task = (verId != null && baseId != null) ? new CompareTask(appId, baseId, verId) : null;

        if (isJsonRequest()) {
            // Without full the serializer gets WARNING as its lowest level; with full it gets
            // null.
            Level minLevel = full ? null : Level.WARNING;
            DiffResult diff = CompareHandler.waitFor(task);
            // renderJSON ends the action by throwing Play's result, so the HTML steps below run
            // only for other requests.
            renderJSON(diff, new DiffResultJsonSerializer(minLevel), new DiffItemJsonSerializer());
        }

        // The HTML path never blocks: a finished result is used if present, otherwise the task is
        // queued and the page renders with a null diff and a null reverse flag.
        DiffResult diff = task == null ? null : CompareHandler.getResult(task);
        if (diff == null && task != null) {
            CompareHandler.add(task);
        }

        // Sorts the application's versions in place with VersionNumberComparator before they reach
        // the template.
        Collections.sort(app.versions, new VersionNumberComparator());

        renderArgs.put("app", app);
        renderArgs.put("oldVer", base);
        renderArgs.put("newVer", ver);
        renderArgs.put("diff", diff);
        renderArgs.put("full", full);
        renderArgs.put("serverIds", serverIds);
        renderArgs.put("activate", activate);
        renderArgs.put("redeploySupported", redeploySupported);
        renderArgs.put("offlineSupported", offlineSupported);
        renderArgs.put("reverse", diff == null ? null : diff.getReverse());
        renderArgs.put("dirForward", dirForward);

        render();
    }

    /**
     * Reports as a JSON boolean whether this comparison is still running, so a page can poll after
     * compare queued the task.
     */
    public static void isComparing(String appId, String verId, String baseId) {
        boolean result = CompareHandler.isRunning(new CompareTask(appId, baseId, verId));
        renderJSON(new JsonPrimitive(result).toString());
    }

    /**
     * Returns one page of diff items, with page counting from 1, together with the saved comments
     * for the version pair.
     */
    public static void getDiffItems(String appId, String oldVerId, String newVerId, boolean full, int page, int length) throws Throwable {
        Level minLevel = full ? null : Level.WARNING;
        CompareTask task = new CompareTask(appId, oldVerId, newVerId);
        DiffResult result = CompareHandler.getResult(task);
        // Falls back to waiting when no finished result is held yet.
        if (result == null) {
            result = CompareHandler.waitFor(task);
        }

        List<DiffItem> allItems = result.getItems(minLevel);

        // Example with 50 items and length 20: page 2 gives 20..40, page 3 gives 40..50, and page
        // 4 gives from 60 with to 50, so it stops. Page 0 makes from negative and length 0 makes
        // from equal to to; all of these end the action through ok() with an empty 200 response.
        int from = (page - 1) * length;
        int to = Math.min(from + length, allItems.size());
        if (from < 0 || from >= to) {
            ok();
        }

        // subList is a view over allItems, not a copy.
        List<DiffItem> items = allItems.subList(from, to);

        Version fromVersion = Version.get(appId, oldVerId);
        ErrorUtil.checkVersionExists(appId, oldVerId, fromVersion);
        Version toVersion = Version.get(appId, newVerId);
        ErrorUtil.checkVersionExists(appId, newVerId, toVersion);
        Diff diffExceptions = Diff.findByVersions(fromVersion, toVersion);

        List<DiffItemComment> itemComments = new ArrayList<DiffItemComment>();
        // When no Diff row exists for the pair, the empty list leaves the map empty.
        if (diffExceptions != null) {
            itemComments = diffExceptions.diffItems;
        }
        Map<Integer, DiffItemComment> itemCommentsMap = new HashMap<Integer, DiffItemComment>();
        for (DiffItemComment diffItemComment : itemComments) {
            // Comments are keyed by descriptor; if two share one, the later one in the list wins.
            itemCommentsMap.put(diffItemComment.descriptor, diffItemComment);
        }
        itemComments = null;

        Logger.debug("Returning diff items from %d to %d (%d results).", from, to, items.size());
        render(items, appId, oldVerId, newVerId, itemCommentsMap);
    }

    /**
     * Checks that the app, both versions and the resource at path in each version exist, then
     * renders both contents side by side.
     */
    public static void compareResource(String appId, String oldVerId, String newVerId, String path) {
        Application app = Activation.findWebApp(appId);
        ErrorUtil.checkAppExists(appId, app);
        Version oldVer = Activation.findVersion(app, oldVerId);
        ErrorUtil.checkVersionExists(appId, oldVerId, oldVer);
        Version newVer = Activation.findVersion(app, newVerId);
        ErrorUtil.checkVersionExists(appId, newVerId, newVer);

        Resource oldResource = oldVer.getResource(path);
        ErrorUtil.checkResourceExists(appId, oldVerId, path, oldResource);
        Resource newResource = newVer.getResource(path);
        ErrorUtil.checkResourceExists(appId, newVerId, path, newResource);

        // Only the part after the last slash is used as the name, e.g. WEB-INF/web.xml gives
        // web.xml.
        String name = StringUtils.substringAfterLast(path, "/");
        String oldContent = Resources.getContent(oldResource);
        String newContent = Resources.getContent(newResource);
        String typeForHumans = oldResource.getTypeForHumans();
        // The label comes from the old resource, then the new one, and is Resource when both are
        // null.
        if (typeForHumans == null) typeForHumans = newResource.getTypeForHumans();
        if (typeForHumans == null) typeForHumans = "Resource";
        render(app, name, path, oldResource,newResource, oldContent, newContent, typeForHumans);
    }

    /**
     * Serves the policy XML for the from/to pair as a download named liverebel-policy.xml.
     */
    public static void generatePolicyFile(@Required String appId,@Required String from,@Required String to) {

        // renderText ends the action, so a missing argument never reaches the lookups below.
        if (validation.hasErrors()) {
            renderText("ERROR: Required arguments missing");
        }

        Version fromVersion = Version.get(appId, from);
        ErrorUtil.checkVersionExists(appId, from, fromVersion);
        Version toVersion = Version.get(appId, to);
        ErrorUtil.checkVersionExists(appId, to, toVersion);
        Diff diff = Diff.findByVersions(fromVersion, toVersion);

        // A pair without a stored Diff gets a new one saved before the policy is generated.
        if (diff == null) {
            diff = new Diff(fromVersion, toVersion);
            diff.save();
        }

        String result = PolicyUtil.generatePolicyFile(diff, appId, from, to);
        File file = null;
        OutputStreamWriter fw = null;
        try {
            // The XML is pretty-printed and written as UTF-8 through a temp file under
            // Play.tmpDir.
            file = File.createTempFile("policy", "", Play.tmpDir);
            fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                fw.write(prettyPrintXML(result));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
                // The writer is closed before the file is read back, so the UTF-8 bytes are
                // flushed to the file before it is served.
                IOUtils.closeQuietly(fw);
        }

        byte[] content;
        try {
            // The bytes are read into memory and the temp file is deleted in finally, so the
            // download is served from the array and no file is left behind.
            content = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            file.delete();
        }

        renderBinary(new ByteArrayInputStream(content), "liverebel-policy.xml");
    }

    /**
     * Serves the target version's archive with the policy XML added as the entry
     * liverebel-policy.xml, under the name liverebel-updated.war.
     */
    public static void generatePolicyArchive(@Required String appId,@Required String from,@Required String to) {

        if (validation.hasErrors()) {
            renderText("ERROR: Required arguments missing");
        }

        Version fromVersion = Version.get(appId, from);
        ErrorUtil.checkVersionExists(appId, from, fromVersion);
        Version toVersion = Version.get(appId, to);
        ErrorUtil.checkVersionExists(appId, to, toVersion);
        Diff diff = Diff.findByVersions(fromVersion, toVersion);

        if (diff == null) {
            diff = new Diff(fromVersion, toVersion);
            diff.save();
        }

        // Unlike generatePolicyFile, the XML goes into the archive as produced, without
        // pretty-printing, encoded as UTF-8.
        String result = PolicyUtil.generatePolicyFile(diff, appId, from, to);

        File servedFile = null;
        InputStream served;
        try {
            File originalWARFile = toVersion.getArchive().getFile();
            servedFile = File.createTempFile("tmp-policy-", ".war", Play.tmpDir);

            // The entry is added to a copy written to servedFile. The stored archive stays
            // unchanged. The copy is served from a stream opened before the file is deleted.
            ZipUtil.addEntry(originalWARFile, "liverebel-policy.xml", result.getBytes("UTF-8"), servedFile);
            served = new FileInputStream(servedFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtils.deleteQuietly(servedFile);
        }

        renderBinary(served, "liverebel-updated.war");
    }

    /**
     * Parses the XML with dom4j and writes it back with pretty-print indentation; any parse or
     * write failure is rethrown as RuntimeException, so malformed policy XML ends the download
     * with an error.
     */
    private static String prettyPrintXML(String input) {
        StringWriter sw = null;
        try {
            // external entities and DTDs are not resolved
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(new StringReader(input));
            sw = new StringWriter();

            OutputFormat format = OutputFormat.createPrettyPrint();

            XMLWriter xw = new XMLWriter(sw,format);

            xw.write(doc);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } catch (java.io.IOException e) {
        throw new RuntimeException(e);
    }
        return sw != null ? sw.toString() : "";
    }
}
