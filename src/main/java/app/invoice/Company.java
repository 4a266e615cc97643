/*
 * Immutable record of one company row: the constructor fixes all fourteen values and the getters
 * only read them back. The selection flag is stored as an int but exposed only as a boolean, and
 * the name can be read through both getCompanyName and getName.
 */
package app.invoice;

/**
 * One company of the account, as a row of the master table: type 1 is the admin company, type 2
 * a child company.
 */
public class Company {
    private final String name;
    private final String pubtoken;
    private final String token;
    /**
     * Row type as stored: 1 for the admin company, 2 for a child company; the constructor takes
     * any int as given.
     */
    private final int type;
    private final String userName;
    private final String email;
    private final String telephone;
    private final String loginType;
    private final String encKey;
    private final String dbName;
    private final int selected;
    private final String parentPubtoken;
    private final String countryCode;
    private final long uniqueCode;

    public Company(String name, String pubtoken, String token, int type, String userName, String email,
                   String telephone, String loginType, String encKey, String dbName, int selected,
                   String parentPubtoken, String countryCode, long uniqueCode) {
        this.name = name;
        this.pubtoken = pubtoken;
        this.token = token;
        this.type = type;
        this.userName = userName;
        this.email = email;
        this.telephone = telephone;
        this.loginType = loginType;
        this.encKey = encKey;
        this.dbName = dbName;
        this.selected = selected;
        this.parentPubtoken = parentPubtoken;
        this.countryCode = countryCode;
        this.uniqueCode = uniqueCode;
    }

    public String getCompanyName() {
        return name;
    }

    public String getPubtoken() {
        return pubtoken;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getEncKey() {
        return encKey;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * Only the stored value 1 counts as selected, so 0, 2 or any other number reads as false.
     */
    public boolean isSelected() {
        return selected == 1;
    }

    public String getParentPubtoken() {
        return parentPubtoken;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getUniqueCode() {
        return uniqueCode;
    }

    /**
     * Returns the same value as getCompanyName, since both read the one name field.
     */
    public String getName() {
        return getCompanyName();
    }
}
