package util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;

import models.Diff;
import models.DiffItemComment;
import models.Version;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.zeroturnaround.zip.ZipUtil;

import play.Logger;

/**
 * The update policy of a pair of versions, liverebel-policy.xml: the comments and approvals given
 * to the items of their diff. A new version's archive may carry one, which is imported when it is
 * stored.
 */
public class PolicyUtil {

    public static final String POLICY_FILE = "liverebel-policy.xml";

    public static String generatePolicyFile(Diff diff, String appId, String from, String to) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("liverebel-policy");
        root.addAttribute("application", appId);
        root.addAttribute("from", from);
        root.addAttribute("to", to);
        for (DiffItemComment comment : diff.diffItems) {
            Element item = root.addElement("item");
            item.addAttribute("descriptor", String.valueOf(comment.descriptor));
            item.addAttribute("approved", String.valueOf(comment.approved));
            addText(item, "author", comment.author);
            addText(item, "description", comment.description);
            addText(item, "comment", comment.comment);
        }
        return doc.asXML();
    }

    private static void addText(Element parent, String name, String text) {
        if (text != null) {
            parent.addElement(name).setText(text);
        }
    }

    /**
     * Imports the policy that the archive of the version carries, if any, as comments on the diff
     * from the policy's "from" version to this one.
     */
    public static void importPolicyFiles(File archive, Version version) {
        if (!ZipUtil.containsEntry(archive, POLICY_FILE)) {
            return;
        }
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = reader.read(new ByteArrayInputStream(ZipUtil.unpackEntry(archive, POLICY_FILE))).getRootElement();
            Version from = Version.get(version.application.id, root.attributeValue("from"));
            if (from == null) {
                Logger.warn("%s of %s names unknown version %s.", POLICY_FILE, version, root.attributeValue("from"));
                return;
            }
            Diff diff = Diff.findByVersions(from, version);
            if (diff == null) {
                diff = new Diff(from, version);
                diff.save();
            }
            for (Object o : root.elements("item")) {
                Element item = (Element) o;
                int descriptor = Integer.parseInt(item.attributeValue("descriptor"));
                DiffItemComment comment = diff.findDiffItemCommentByDescriptor(descriptor);
                if (comment == null) {
                    comment = new DiffItemComment();
                    comment.diff = diff;
                    comment.descriptor = descriptor;
                    diff.diffItems.add(comment);
                }
                comment.approved = Boolean.parseBoolean(item.attributeValue("approved"));
                comment.author = item.elementText("author");
                comment.description = item.elementText("description");
                comment.comment = item.elementText("comment");
                comment.lastUpdated = new Date();
                comment.save();
            }
        } catch (Exception e) {
            Logger.error(e, "Could not import %s of %s.", POLICY_FILE, version);
        }
    }
}
