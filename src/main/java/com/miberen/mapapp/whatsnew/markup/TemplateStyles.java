package com.miberen.mapapp.whatsnew.markup;

/**
 * How {@link TemplateRenderer} frames the rendered markup.
 */
public final class TemplateStyles {

    /**
     * A full HTML page in the app's plain style.
     */
    public static final TemplateStyles defaultStyle = new TemplateStyles(
            "body{font-family:sans-serif;font-size:small;margin:8px;}"
                    + "pre,code{font-family:monospace;background-color:#eeeeee;}"
                    + "blockquote{border-left:3px solid #cccccc;margin-left:0;padding-left:8px;}");

    /**
     * Only the markup, without a page around it.
     */
    public static final TemplateStyles fragment = new TemplateStyles(null);

    private final String css;

    private TemplateStyles(String css) {
        this.css = css;
    }

    String frame(CharSequence html) {
        if (css == null) {
            return html.toString();
        }
        return "<html><head><meta charset=\"utf-8\"/><style type=\"text/css\">" + css
                + "</style></head><body>" + html + "</body></html>";
    }
}
