/*
 * Holds a municipality's name, province and code as a value with no setters. Its equality and hash
 * depend on the code alone.
 */
package app.taxcode;

public class Municipality {
    private String name = null;
    private String province = null;
    private String code = null;

    public Municipality(String name, String province, String code) {
        super();
        this.name = name;
        this.province = province;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Two instances are equal when their codes are equal or both null. Name and province are
     * ignored, so entries that share a code collapse into one in sets and maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Municipality other = (Municipality) obj;
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes only code, to match equals; a null code gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A null field prints as "null", and the province is wrapped in parentheses.
        return name + " (" + province + ") " + code;
    }
}
