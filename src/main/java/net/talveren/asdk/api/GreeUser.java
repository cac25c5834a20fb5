package net.talveren.asdk.api;

import org.apache.http.HeaderIterator;

/**
 * A platform user, as the people API returns it (filled by Gson; a field stays null when it was
 * not asked for).
 */
public class GreeUser {
    public String id;
    public String nickname;
    public String displayName;
    public String userGrade;
    public String region;
    public String subregion;
    public String language;
    public String timezone;
    public String aboutMe;
    public String birthday;
    public String profileUrl;
    public String thumbnailUrl;
    public String thumbnailUrlSmall;
    public String thumbnailUrlLarge;
    public String thumbnailUrlXlarge;
    public String thumbnailUrlHuge;
    public String gender;
    public String age;
    public String bloodType;
    public String hasApp;
    public String userHash;
    public String userType;
    public String userSpecified;

    public GreeUser() {
    }

    public interface GreeUserListener {
        void onSuccess(int startIndex, int totalResults, GreeUser[] users);

        void onFailure(int statusCode, HeaderIterator headers, String body);
    }

    public interface GreeIgnoredUserListener {
        /** ignoredUserIds is null when there are none. */
        void onSuccess(int startIndex, int totalResults, String[] ignoredUserIds);

        void onFailure(int statusCode, HeaderIterator headers, String body);
    }
}
