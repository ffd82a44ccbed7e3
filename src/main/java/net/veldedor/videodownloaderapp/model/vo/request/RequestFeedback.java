/*
 * Request body for feedback, adding text and email fields to the fields of BaseRequest.
 */
package net.veldedor.videodownloaderapp.model.vo.request;

/** A user's feedback: what they wrote and their (encrypted) email. */
public class RequestFeedback extends BaseRequest {

    /**
     * Both are empty strings, not null, until set.
     */
    private String content = "";
    private String email = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
