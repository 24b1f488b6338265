/*
 * Maps a user record between three forms: a database row read through a Cursor, a ContentValues
 * set keyed by column names, and a Map keyed either by attribute names (Map constructor) or by
 * server keys (updateWithMap). contentValues writes the fields back under the column names,
 * storing both booleans as 1 or 0 and the friends object as an archived string through
 * SQLObjectArchiver. A static block registers a row helper that builds User instances and records
 * Learner as the class behind the "User.learner" relationship. The learner link is held only as
 * the numeric learnerID and is resolved to an object on demand through the inherited to-one
 * relationship methods.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractUser extends SQLObject
{
    public static String getTableName()
    {
        return "User";
    }
    /**
     * Attribute names, read only by the Map constructor.
     */
    public final static String
    AVATAR_DIGEST_ATTRIBUTE = "avatarDigest",
    EMAIL_ATTRIBUTE = "email",
    LOGIN_ATTRIBUTE = "login",
    LOGIN_COMPLETE_ATTRIBUTE = "loginComplete",
    PUSH_TOKEN_ATTRIBUTE = "pushToken",
    UID_ATTRIBUTE = "uid",
    USER_FRIENDS_ATTRIBUTE = "userFriends",
    USER_NOTIFIED_WRONG_PLATFORM_VERSION_ATTRIBUTE = "userNotifiedWrongPlatformVersion"
    ;

    /**
     * Server-side keys, read only by updateWithMap; several differ from the attribute names, e.g.
     * login arrives as "nickname", uid as "guid", avatarDigest as "avatar" and userFriends as
     * "friends".
     */
    public final static String
    AVATAR_DIGEST_KEY = "avatar",
    EMAIL_KEY = "email",
    LOGIN_KEY = "nickname",
    LOGIN_COMPLETE_KEY = "loginComplete",
    PUSH_TOKEN_KEY = "pushToken",
    UID_KEY = "guid",
    USER_FRIENDS_KEY = "friends",
    USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY = "userNotifiedWrongPlatformVersion"
    ;

    /**
     * Column names shared by the Cursor constructor, the ContentValues constructor and
     * contentValues(); the learner id column has no attribute or key counterpart, so the Map
     * constructor also reads it under this column name.
     */
    public final static String
    COL_AVATAR_DIGEST_NAME = "avatarDigest",
    COL_EMAIL_NAME = "email",
    COL_LOGIN_NAME = "login",
    COL_LOGIN_COMPLETE_NAME = "loginComplete",
    COL_PUSH_TOKEN_NAME = "pushToken",
    COL_UID_NAME = "uid",
    COL_USER_FRIENDS_NAME = "userFriends",
    COL_USER_NOTIFIED_WRONG_PLATFORM_VERSION_NAME = "userNotifiedWrongPlatformVersion",
    COL_LEARNER_ID_NAME = "Learner_learner_ID"
    ;

    private String avatarDigest;
    private String email;
    private String login;
    private boolean loginComplete;
    private String pushToken;
    private String uid;
    /**
     * Kept as an object in memory but stored in its column as the string produced by
     * SQLObjectArchiver.archiveObject, and rebuilt with unarchiveObject on load.
     */
    private ArchivableObject userFriends;
    private boolean userNotifiedWrongPlatformVersion;
    /**
     * Id of the linked Learner: -1 after setLearner(null), and 0 when a constructor was given no
     * value for it.
     */
    private long learnerID;
    public final static String LEARNER_RELATIONSHIP = "learner";
    /**
     * Runs once when the class is initialized, before helper() can be called, so the registration
     * is in place for it; a ClassNotFoundException only prints a stack trace, and the row helper
     * is registered either way.
     */
    static
    {
        try
        {
            relationshipsClasses.put(User.class.getSimpleName() + "." + LEARNER_RELATIONSHIP, Class.forName(Learner.class.getName()));
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        classesHelpers.put(User.class, new SQLObjectHelper<User>(AbstractUser.getTableName())
        {
            @Override
            public User buildObject(Cursor row)
            {
                return new User(row);
            }
        });
    }
    /**
     * Calling this static method initializes AbstractUser, so the static block has already stored
     * the helper that this unchecked cast reads back.
     */
    public static SQLObjectHelper<User> helper()
    {
        return (SQLObjectHelper<User>) classesHelpers.get(User.class);
    }

    public AbstractUser()
    {
        super();
    }
    /**
     * Reads the cursor's current row, so every COL_ column must be in the query's projection;
     * getColumnIndex gives -1 for a column that is not there.
     */
    public AbstractUser(Cursor cursor)
    {
        super(cursor);
        this.avatarDigest = cursor.getString(cursor.getColumnIndex(COL_AVATAR_DIGEST_NAME));
        this.email = cursor.getString(cursor.getColumnIndex(COL_EMAIL_NAME));
        this.login = cursor.getString(cursor.getColumnIndex(COL_LOGIN_NAME));
        // Stored as an integer: exactly 1 reads as true, and any other value, 0 included, reads as
        // false.
        this.loginComplete = cursor.getInt(cursor.getColumnIndex(COL_LOGIN_COMPLETE_NAME)) == 1;
        this.pushToken = cursor.getString(cursor.getColumnIndex(COL_PUSH_TOKEN_NAME));
        this.uid = cursor.getString(cursor.getColumnIndex(COL_UID_NAME));
        this.userFriends = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_USER_FRIENDS_NAME)));
        this.userNotifiedWrongPlatformVersion = cursor.getInt(cursor.getColumnIndex(COL_USER_NOTIFIED_WRONG_PLATFORM_VERSION_NAME)) == 1;
        this.learnerID = cursor.getLong(cursor.getColumnIndex(COL_LEARNER_ID_NAME));
    }

    /**
     * Missing string keys give null fields, while the two booleans and learnerID are assigned only
     * when their keys are present, leaving false and 0 otherwise.
     */
    public AbstractUser(ContentValues values)
    {
        super(values);
        this.avatarDigest = values.getAsString(COL_AVATAR_DIGEST_NAME);
        this.email = values.getAsString(COL_EMAIL_NAME);
        this.login = values.getAsString(COL_LOGIN_NAME);
        Integer valueLoginComplete = values.getAsInteger(COL_LOGIN_COMPLETE_NAME);
        if (valueLoginComplete != null)
        {
            this.loginComplete = valueLoginComplete == 1;
        }
        this.pushToken = values.getAsString(COL_PUSH_TOKEN_NAME);
        this.uid = values.getAsString(COL_UID_NAME);
        this.userFriends = SQLObjectArchiver.unarchiveObject(values.getAsString(COL_USER_FRIENDS_NAME));
        Integer valueUserNotifiedWrongPlatformVersion = values.getAsInteger(COL_USER_NOTIFIED_WRONG_PLATFORM_VERSION_NAME);
        if (valueUserNotifiedWrongPlatformVersion != null)
        {
            this.userNotifiedWrongPlatformVersion = valueUserNotifiedWrongPlatformVersion == 1;
        }
        Long valueLearnerID = values.getAsLong(COL_LEARNER_ID_NAME);
        if (valueLearnerID != null)
        {
            this.learnerID = valueLearnerID;
        }
    }
        /**
         * Expects Boolean values for the two flags and a Long for the learner id; a value of any
         * other type fails the cast with ClassCastException.
         */
        public AbstractUser(Map<String, Object> values)
        {
            super(values);
            this.avatarDigest = (String) values.get(AVATAR_DIGEST_ATTRIBUTE);
            this.email = (String) values.get(EMAIL_ATTRIBUTE);
            this.login = (String) values.get(LOGIN_ATTRIBUTE);
            Object valueLoginComplete = values.get(LOGIN_COMPLETE_ATTRIBUTE);
            if (valueLoginComplete != null)
            {
                this.loginComplete = (Boolean) valueLoginComplete;
            }
            this.pushToken = (String) values.get(PUSH_TOKEN_ATTRIBUTE);
            this.uid = (String) values.get(UID_ATTRIBUTE);
            this.userFriends = (ArchivableObject) values.get(USER_FRIENDS_ATTRIBUTE);
            Object valueUserNotifiedWrongPlatformVersion = values.get(USER_NOTIFIED_WRONG_PLATFORM_VERSION_ATTRIBUTE);
            if (valueUserNotifiedWrongPlatformVersion != null)
            {
                this.userNotifiedWrongPlatformVersion = (Boolean)valueUserNotifiedWrongPlatformVersion;
            }

            Object valueLearnerID = values.get(COL_LEARNER_ID_NAME);
            if (valueLearnerID != null)
            {
                this.learnerID = (Long) valueLearnerID;
            }
        }

	/**
	 * Overwrites every string field and userFriends with whatever the map holds, so an absent key
	 * clears that field; the two booleans change only when present, and learnerID is never
	 * touched. Example: a map holding only {"nickname": "ann"} sets login to "ann" and sets email,
	 * uid, pushToken, avatarDigest and userFriends to null.
	 */
	@Override
	public void updateWithMap(Map<String, Object> values)
	{
		this.avatarDigest = (String) values.get(AVATAR_DIGEST_KEY);
		this.email = (String) values.get(EMAIL_KEY);
		this.login = (String) values.get(LOGIN_KEY);
        Object valueLoginComplete = values.get(LOGIN_COMPLETE_KEY);
        if (valueLoginComplete != null)
        {
            this.loginComplete = (Boolean) valueLoginComplete;
        }
		this.pushToken = (String) values.get(PUSH_TOKEN_KEY);
		this.uid = (String) values.get(UID_KEY);
		this.userFriends = (ArchivableObject) values.get(USER_FRIENDS_KEY);
		Object valueUserNotifiedWrongPlatformVersion = values.get(USER_NOTIFIED_WRONG_PLATFORM_VERSION_KEY);
		if (valueUserNotifiedWrongPlatformVersion != null)
		{
			this.userNotifiedWrongPlatformVersion = (Boolean)valueUserNotifiedWrongPlatformVersion;
		}
	}

	/**
	 * Builds on the parent's values and adds one entry per column, e.g. loginComplete true is
	 * written as 1.
	 */
	@Override
	public ContentValues contentValues()
	{
		ContentValues values = super.contentValues();
		values.put(COL_AVATAR_DIGEST_NAME, this.avatarDigest);
		values.put(COL_EMAIL_NAME, this.email);
		values.put(COL_LOGIN_NAME, this.login);
		values.put(COL_LOGIN_COMPLETE_NAME, this.loginComplete ? 1 : 0);
		values.put(COL_PUSH_TOKEN_NAME, this.pushToken);
		values.put(COL_UID_NAME, this.uid);
		values.put(COL_USER_FRIENDS_NAME, SQLObjectArchiver.archiveObject(this.userFriends));
		values.put(COL_USER_NOTIFIED_WRONG_PLATFORM_VERSION_NAME, this.userNotifiedWrongPlatformVersion ? 1 : 0);
		values.put(COL_LEARNER_ID_NAME, this.learnerID);
		return values;
	}

	// avatarDigest getter / setters
	public String getAvatarDigest()
	{
	    return avatarDigest;
	}
	public void setAvatarDigest(String avatarDigest)
	{
	    this.avatarDigest = avatarDigest;
	}

	// email getter / setters
	public String getEmail()
	{
	    return email;
	}
	public void setEmail(String email)
	{
	    this.email = email;
	}

	// login getter / setters
	public String getLogin()
	{
	    return login;
	}
	public void setLogin(String login)
	{
	    this.login = login;
	}
    // loginComplete getter / setters
    public boolean getLoginComplete()
    {
        return loginComplete;
    }
    public boolean isLoginComplete()
    {
        return loginComplete;
    }
    public void setLoginComplete(boolean loginComplete)
    {
        this.loginComplete = loginComplete;
    }

    // pushToken getter / setters
	public String getPushToken()
	{
	    return pushToken;
	}
	public void setPushToken(String pushToken)
	{
	    this.pushToken = pushToken;
	}

	// uid getter / setters
	public String getUid()
	{
	    return uid;
	}
	public void setUid(String uid)
	{
	    this.uid = uid;
	}

	// userFriends getter / setters
	public ArchivableObject getUserFriends()
	{
	    return userFriends;
	}
	public void setUserFriends(ArchivableObject userFriends)
	{
	    this.userFriends = userFriends;
	}

	// userNotifiedWrongPlatformVersion getter / setters
	public boolean getUserNotifiedWrongPlatformVersion()
	{
	    return userNotifiedWrongPlatformVersion;
	}
	public boolean isUserNotifiedWrongPlatformVersion()
	{
	    return userNotifiedWrongPlatformVersion;
	}
	public void setUserNotifiedWrongPlatformVersion(boolean userNotifiedWrongPlatformVersion)
	{
	    this.userNotifiedWrongPlatformVersion = userNotifiedWrongPlatformVersion;
	}

    public long getLearnerID()
    {
        return this.learnerID;
    }
    public void setLearnerID(long learnerID)
    {
        this.learnerID = learnerID;
    }
    /**
     * Resolves the learner from the registered "learner" relationship using the stored id; the
     * cast assumes the relationship yields a Learner.
     */
    public Learner getLearner()
    {
        return (Learner)this.getToOneRelationshipValue(LEARNER_RELATIONSHIP, this.learnerID);
    }
    /**
     * Updates the id before handing the object to the relationship store, so the column written by
     * contentValues matches the linked object; null is stored as id -1.
     */
    public void setLearner(Learner learner)
    {
        if (learner == null)
        {
            this.learnerID = -1;
        }
        else
        {
            this.learnerID = learner.getId();
        }
        this.setToOneRelationshipValue(LEARNER_RELATIONSHIP, learner);
    }
}
