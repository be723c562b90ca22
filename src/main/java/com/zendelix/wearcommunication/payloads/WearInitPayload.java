/*
 * Carries the phone's login session to the watch as JSON and groups the session fields in the
 * nested AuthenticationPayload. NON_NULL inclusion leaves out null fields, so a payload without a
 * session is written as an empty object and reads back with authPayload null. fromBytes and
 * getByteArray each use a fresh ObjectMapper and return null on failure instead of throwing. All
 * session values, expiry and last login included, are kept as strings and passed on without
 * parsing.
 */
package com.zendelix.wearcommunication.payloads;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

/**
 * The answer to the watch's init request: the phone's session, or no authPayload when logged out
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WearInitPayload implements IWearPayload {
    private static final long serialVersionUID = 1L;

    @JsonProperty("authPayload")
    public AuthenticationPayload authPayload;

    @JsonIgnore
    public static WearInitPayload fromBytes(byte[] data) {

        try {
            // Unparsable bytes give null rather than an exception.
            return new ObjectMapper().readValue(data, WearInitPayload.class);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    @JsonIgnore
    public byte[] getByteArray() {

        try {
            return new ObjectMapper().writeValueAsBytes(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializable so the outer payload stays Java-serializable; it has no byte encoding of its
     * own.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AuthenticationPayload implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonProperty("token")
        public String token;
        @JsonProperty("username")
        public String username;
        @JsonProperty("userId")
        public String userId;
        @JsonProperty("accountId")
        public String accountId;
        @JsonProperty("logonOrgId")
        public String logonOrgId;
        @JsonProperty("lastLogin")
        public String lastLogin;
        @JsonProperty("tokenExpiresAt")
        public String tokenExpiresAt;
    }
}
