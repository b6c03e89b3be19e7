package com.drateno.sdk.yoping.data.struct;

/**
 * One message of the message box, filled by Gson from the JSON keys of the same names; type is
 * "reward" or "notification", status "0" unread or "2" claimed, create_time in seconds.
 */
public class GameInform {

    /**
     * Gson fills these by name; each field must keep its JSON key's spelling.
     */
    private String msg_id;
    private String type;
    private String title;
    private String content;
    private String icon_url;
    private String download_url;
    /**
     * A string, so compare it with "0" or "2", not with numbers.
     */
    private String status;
    private String create_time;
    private String alert_level;

    public String getMsg_id() {
        return msg_id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The only field that can change after parsing.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getAlert_level() {
        return alert_level;
    }
}
