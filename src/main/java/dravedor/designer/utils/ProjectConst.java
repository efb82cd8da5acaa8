/*
 * Shared constants and helpers that format the designer's text replies.
 */
package dravedor.designer.utils;

public class ProjectConst {

    public static final boolean DEBUG = false;

    public static final String NAMESPACE_GOT = "http://www.dravedor.info/GOT";

    public static final String NAMESPACE_COMMAND = "http://www.dravedor.info/Command";

    public static final String TRUE = "true";

    /**
     * For example, FALSE("bad id") yields "false", a newline, then "bad id".
     */
    public static final String FALSE(String content) {
        //返回false时，在后面跟上异常信息
        return "false\n" + content;
    }

    /**
     * ERROR("x") gives "<Error>x</Error>". The extra 16 characters of capacity cover the 15 tag
     * characters.
     */
    public static final String ERROR(String content) {
        StringBuffer buffer = new StringBuffer(content.length() + 16);
        buffer.append("<Error>");
        buffer.append(content);
        buffer.append("</Error>");
        return buffer.toString();
    }
}
