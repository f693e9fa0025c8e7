package app.telephony;

/**
 * A phone number as given and in its normalized form, digits with an optional leading '+'.
 * Numbers are equal when their normalized forms are.
 */
public class PhoneNumber {

    private final String rawNumber;
    private final String number;

    public PhoneNumber(String rawNumber) {
        this.rawNumber = rawNumber == null ? "" : rawNumber;
        this.number = normalize(this.rawNumber);
    }

    public static String normalize(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    public String getNumber() {
        return number;
    }

    public String getDisplayNumber() {
        return rawNumber;
    }

    public int compareNumber(String other) {
        return number.compareTo(normalize(other));
    }

    /**
     * The same number, or one ending in the other when both are longer than four digits.
     */
    public boolean matches(PhoneNumber other) {
        String otherNumber = other.getNumber();
        if (number.equals(otherNumber)) {
            return true;
        }
        return number.length() > 4 && otherNumber.length() > 4 && (number.endsWith(otherNumber) || otherNumber.endsWith(number));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PhoneNumber && number.equals(((PhoneNumber) other).number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }
}
