/*
 * Keeps a queue of designer commands in an XML file under the server path, where each call appends
 * one Command element. Every append method loads the whole file, or starts a new Commands root if
 * the file is absent or fails to load. It adds a Command with a type attribute and named
 * CommandArg children, then writes the whole document back. Commands therefore sit in the file in
 * call order.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PluginListenerUtils {
    /**
     * This path is resolved once, when the class is initialized from TargetProject.SERVER_PATH, so
     * it does not follow later changes to that environment.
     */
    private static String pluginListenerPath = TargetProject.SERVER_PATH + "/designer/tmp/codelistener/PluginListener.xml";

    /**
     * 添加保存类的命令
     *
     * @param entityType
     * @param entityName
     */
    public static void appendSaveEntityCommand(String entityType, String entityName) {
        // Reloading before each append keeps the commands already written by earlier calls in this
        // session.
        Document document = getDocument();
        Element commandElement = document.getRootElement().addElement("Command");
        commandElement.addAttribute("type", "saveEntity");
        Element commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityType");
        commandArgEelement.setText(entityType);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityName");
        commandArgEelement.setText(entityName);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "layerName");
        // Save commands record the layer that is current at the moment of the call, not a layer
        // chosen by the caller.
        commandArgEelement.setText(ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
        saveDocument(document);
    }

    /**
     * 添加删除类的命令
     *
     * @param entityType
     * @param entityName
     */
    public static void appendDeleteEntityCommand(String entityType, String entityName) {
        Document document = getDocument();
        Element commandElement = document.getRootElement().addElement("Command");
        commandElement.addAttribute("type", "deleteEntity");
        Element commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityType");
        commandArgEelement.setText(entityType);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityName");
        commandArgEelement.setText(entityName);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "layerName");
        // Delete commands, like save commands, take their layer from LayerDefinationManager at
        // call time.
        commandArgEelement.setText(ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
        saveDocument(document);
    }

    /**
     * 添加回归类的命令
     *
     * @param entityType
     * @param entityName
     */
    public static void appendRevertEntityCommand(String entityType, String entityName, String layerName) {
        // Unlike save and delete, revert records the layer name given by the caller, so it can
        // target a layer other than the current one.
        Document document = getDocument();
        Element commandElement = document.getRootElement().addElement("Command");
        commandElement.addAttribute("type", "revertEntity");
        Element commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityType");
        commandArgEelement.setText(entityType);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityName");
        commandArgEelement.setText(entityName);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "layerName");
        commandArgEelement.setText(layerName);
        saveDocument(document);
    }

    /**
     * 添加提升类的命令
     *
     * @param entityType
     * @param entityName
     */
    public static void appendPromoteEntity(String entityType, String entityName, String layerName) {
        // Promote uses the same argument layout as revert and also takes the layer explicitly from
        // the caller.
        Document document = getDocument();
        Element commandElement = document.getRootElement().addElement("Command");
        commandElement.addAttribute("type", "promoteEntity");
        Element commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityType");
        commandArgEelement.setText(entityType);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "entityName");
        commandArgEelement.setText(entityName);
        commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "layerName");
        commandArgEelement.setText(layerName);
        saveDocument(document);
    }

    /**
     * Layer commands carry only a layerName argument and no entity type or name.
     */
    public static void appendCreateLayer(String layerName) {
        Document document = getDocument();
        Element commandElement = document.getRootElement().addElement("Command");
        commandElement.addAttribute("type", "createLayer");
        Element commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "layerName");
        commandArgEelement.setText(layerName);
        saveDocument(document);
    }

    public static void appendDestroyLayer(String layerName) {
        Document document = getDocument();
        Element commandElement = document.getRootElement().addElement("Command");
        commandElement.addAttribute("type", "destroyLayer");
        Element commandArgEelement = commandElement.addElement("CommandArg");
        commandArgEelement.addAttribute("name", "layerName");
        commandArgEelement.setText(layerName);
        saveDocument(document);
    }

    /**
     * A file that exists but cannot be loaded is treated like a missing one. For example, a
     * corrupt queue yields a new document holding only the command about to be added, and saving
     * it replaces the old file.
     */
    private static Document getDocument() {
        Document document;
        if (FileIO.exists(pluginListenerPath)) {
            try {
                document = FileIOXML.loadDocument(pluginListenerPath);
            } catch (Exception ex) {
                document = DocumentHelper.createDocument();
                document.addElement("Commands");
            }
        } else {
            document = DocumentHelper.createDocument();
            document.addElement("Commands");
        }
        return document;
    }

    private static void saveDocument(Document document) {
        File file = new File(pluginListenerPath);
        // The parent folders are created on demand, so the first write into a new server tree has
        // a directory to land in.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The whole document is rewritten each time rather than appended to the end of the file.
        FileIOXML.saveDocument(pluginListenerPath, document);
    }
}
