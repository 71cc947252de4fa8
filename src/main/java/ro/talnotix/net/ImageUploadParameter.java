/*
 * Holds one form field name and value that the upload adds as a text part after the image; setters
 * return this so calls can be chained.
 */
package ro.talnotix.net;

public class ImageUploadParameter
{
    private String param;
    private String value;

    /**
     * Both fields start as empty strings rather than null.
     */
    public ImageUploadParameter() {
        param = "";
        value = "";
    }

    public ImageUploadParameter(String param, String value) {
        this.param = param;
        this.value = value;
    }

    public ImageUploadParameter setParameter(String param) {
        this.param = param;
        return this;
    }

    public ImageUploadParameter setValue(String value) {
        this.value = value;
        return this;
    }

    public String getParameter() {
        return param;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "PARAM: " + param + " VALUE: " + value;
    }
}
