/*
 * Holds one mail item: title, author, content, a publish time kept as a string, a numeric read
 * status and attachment details (path, checksum, URL, size). It has no logic beyond plain
 * accessors and the read-status pair isRead and setRead, which both treat status 1 as read.
 */
package cn.dradaria.redmagickyi.network.bean;

public class EmailBean {

    /**
     * Package-private, unlike the other fields, so classes in this package can read or write it
     * directly without going through setId.
     */
    int id;
    private String title;
    private String content;
    private String publishTime;
    private int status;
    private String attatchPath;
    private String attatchCheckSum;
    private long attachmentSize;
    private String author;
    private String attachmentUrl;

    /**
     * Parameter order differs from field order: author comes second, right after title, and
     * attachmentUrl comes before attachmentSize, so positional callers must follow this signature
     * rather than the field list.
     */
    public EmailBean(int id, String title, String author, String content, String publishTime, int status, String attatchPath, String attatchCheckSum, String attachmentUrl, long attachmentSize) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.publishTime = publishTime;
        this.status = status;
        this.attatchPath = attatchPath;
        this.attatchCheckSum = attatchCheckSum;
        this.attachmentSize = attachmentSize;
        this.author = author;
        this.attachmentUrl = attachmentUrl;
    }

    public long getAttachmentSize() {
        return attachmentSize;
    }

    public String getAttachmentUrl() {
        return
                attachmentUrl;
    }

    public String getAttatchCheckSum() {
        return attatchCheckSum;
    }

    public String getAttatchPath() {
        return attatchPath;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True only when status is exactly 1; any other value, including 0 or a negative code, counts
     * as unread.
     */
    public boolean isRead() {
        return status == 1;
    }

    public void setAttachmentSize(long attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public void setAttatchCheckSum(String attatchCheckSum) {
        this.attatchCheckSum = attatchCheckSum;
    }

    public void setAttatchPath(String attatchPath) {
        this.attatchPath = attatchPath;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    /**
     * Overwrites whatever status code was held with 1, so isRead returns true afterwards; only
     * setStatus can move it back to another value.
     */
    public void setRead() {
        status = 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
