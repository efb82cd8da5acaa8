/*
 * Builds new dom4j element trees for form designer items from XML templates on the classpath, and
 * stamps each tree with the layer being edited. Each public getter passes a fixed name to
 * getTemplate, which reads and parses the resource again on every call. The getter then hands the
 * root element to addLayerInfo, so callers get a separate tree each time.
 */
package dravedor.designer.utils;

import dravedor.designer.core.DesignerContext;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class GOTTemplate {

  /**
   * Each template name is the base name of a resource file: "FormDataSourceField" resolves to
   * "/Template/FormDataSourceField.xml".
   */
  public static Element getFormDataSourceFieldTemplate() {
    Element node = getTemplate("FormDataSourceField");
    addLayerInfo(node);
    return node;
  }

  public static Element getStringFormDataSourceFieldTemplate() {
    Element node = getTemplate("FormDataSourceField_String");
    addLayerInfo(node);
    return node;

  }

  public static Element getFormDataSourceFieldGroupTemplate() {
    Element node = getTemplate("FormDataSourceFieldGroup");
    addLayerInfo(node);
    return node;
  }

  public static Element getStringFormItemTemplate() {
    Element node = getTemplate("FormItem_String");
    addLayerInfo(node);
    return node;
  }

  public static Element getLongFormItemTemplate() {
    Element node = getTemplate("FormItem_Long");
    addLayerInfo(node);
    return node;
  }

  public static Element getDecimalFormItemTemplate() {
    Element node = getTemplate("FormItem_Decimal");
    addLayerInfo(node);
    return node;
  }

  public static Element getDateFormItemTemplate() {
    Element node = getTemplate("FormItem_Date");
    addLayerInfo(node);
    return node;
  }

  public static Element getTimeFormItemTemplate() {
    Element node = getTemplate("FormItem_Time");
    addLayerInfo(node);
    return node;
  }

  public static Element getDateTimeFormItemTemplate() {
    Element node = getTemplate("FormItem_DateTime");
    addLayerInfo(node);
    return node;
  }

  public static Element getBooleanFormItemTemplate() {
    Element node = getTemplate("FormItem_Boolean");
    addLayerInfo(node);
    return node;
  }

  public static Element getEnumFormItemTemplate() {
    Element node = getTemplate("FormItem_Enum");
    addLayerInfo(node);
    return node;
  }

  /**
   * Both attributes get the same value because the node is brand new. The layer is looked up from
   * the DesignerContext at call time, so switching layers affects the next template fetched.
   */
  private static final void addLayerInfo(Element node) {
    String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
    node.add(DocumentHelper.createAttribute(node, "createdLayer", currentLayer));
    node.add(DocumentHelper.createAttribute(node, "modifiedLayer", currentLayer));
  }

  private static final Element getTemplate(String name) {
    String templatePath = String.format("/Template/%s.xml", name);

    try (InputStream input = GOTTemplate.class.getResourceAsStream(templatePath)) {
      // getResourceAsStream returns null for a missing resource instead of throwing. Throwing here
      // sends that case through the same catch as read and parse errors.
      if (input == null) {
        throw new FileNotFoundException(String.format("模板文件不存在：%s", templatePath));
      }
      String template = IOUtils.toString(input, StandardCharsets.UTF_8);
      return DocumentHelper.parseText(template).getRootElement();
    } catch (IOException | DocumentException ex) {
      // Missing, unreadable and malformed templates all surface as an unchecked exception whose
      // message names the path.
      throw new RuntimeException(String.format("加载模板失败：%s", templatePath));
    }
  }
}
