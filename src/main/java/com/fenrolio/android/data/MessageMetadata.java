/*
 * Base type for structured metadata attached to a message, carrying a numeric type, a version and
 * an entity id. Serialisation uses the shared JSON parser from PMDUtils. Parsing first reads the
 * "type" field with org.json and then deserialises the whole string into the subclass chosen for
 * that type.
 */
package com.fenrolio.android.data;

import com.fenrolio.android.common.PMDUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MessageMetadata {

    private int type;
    private int version;
    private long entityId;

    public int getVersion() {
        return version;
    }

    public MessageMetadataType getType() {
        // Converts the raw int on each call. Unknown values are logged and yield null.
        return MessageMetadataType.fromValue(type);
    }

    public long getEntityId() {
        return entityId;
    }

    public final String toJson() {
        return PMDUtils.getJSONParser().toJson(this);
    }

    /**
     * A blank string returns null. Only MEETING_STARTED is mapped, to MissedCallMessageMetadata.
     * Every other type is logged and leaves the result null. Any exception during parsing is
     * printed and logged, and null is returned, so callers must handle null.
     */
    public static MessageMetadata fromJson(String json) {

        if(StringUtils.isBlank(json))
            return null;

        MessageMetadata ret = null;
        try {
            JSONObject o = new JSONObject(json);
            MessageMetadataType type = null;
            if (o.has("type")) {
                type = MessageMetadataType.fromValue(o.getInt("type"));
            } else {
                String message = "Received MessageMetadata with no type";
                PMDUtils.logError(new IllegalArgumentException(message), message);
            }

                switch (type) {
                    case MEETING_STARTED:
                        ret = PMDUtils.getJSONParser().fromJson(json, MissedCallMessageMetadata.class);
                        break;
                    default:
                        String message = "Don't know how to parse JSON data for Metadata type: " + type;
                        PMDUtils.logError(new IllegalArgumentException(message), message);
                }

        } catch (Exception e) {
            e.printStackTrace();
            PMDUtils.logError(e, "Unable to parse metadata json from: " + json);
        }
        return ret;
    }


}
