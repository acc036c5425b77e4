package com.zalmevel.publishkit.api.entry;

/**
 * A URL rewriting rule: the regex, its type (null, noIdJudge or preIdJudge) and the delimiter put
 * after the appId.
 */
public class PublishKitUrlConfig {

    private String regex;

    private String type;

    private String delimiter;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
