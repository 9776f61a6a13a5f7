/* Stand-in for the Xiaomi MiPush SDK, which is not served: a message the push service delivered (see MiPushClient). */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;
    private String topic;
    private String alias;
    private String title;
    private String description;

    MiPushMessage(String content, String topic, String alias, String title, String description) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
        this.title = title;
        this.description = description;
    }

    public String getContent() { return content; }
    public String getTopic() { return topic; }
    public String getAlias() { return alias; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
