/*
 * Holds a single tagged value. Each constructor stores its argument in one backing field and
 * records a type code in variantType_. Each typed getter reads that code through getvt() and
 * returns the matching field, or throws IllegalStateException when the code does not match.
 * Boolean, byte, short, int and long values share numberVariant_, while float and double share
 * doubleVariant_. No shown method changes the type code after construction.
 */
package org.fenvavia.xtxapp;

public class ActivexVariant extends ActivexBase {
    // vartype values used to define the types
    // of the Variants
    public static final short VariantEmpty = 0;
    public static final short VariantNull = 1;
    public static final short VariantShort = 2;
    public static final short VariantInt = 3;
    public static final short VariantFloat = 4;
    public static final short VariantDouble = 5;
    public static final short VariantCurrency = 6;
    public static final short VariantDate = 7;
    public static final short VariantString = 8;
    public static final short VariantDispatch = 9;
    public static final short VariantError = 10;
    public static final short VariantBoolean = 11;
    public static final short VariantVariant = 12;
    public static final short VariantObject = 13;
    public static final short VariantDecimal = 14;
    public static final short VariantByte = 17;
    public static final short VariantLongInt = 20;
    public static final short VariantPointer = 26;
    /**
     * The low twelve bits carry the base type code. For example, VariantArray | VariantInt is
     * 0x2003, and masking it with 0xFFF gives back 3.
     */
    public static final short VariantTypeMask = 0xFFF;
    /**
     * Both flag bits lie above VariantTypeMask, so they can be OR-ed onto a base type without
     * changing its low bits.
     */
    public static final short VariantArray = 0x2000;
    public static final short VariantByref = 0x4000;

    /**
     * Only the field chosen by the constructor's argument type holds data. The others keep these
     * defaults.
     */
    long numberVariant_ = 0;
    String stringVariant_ = "";
    double doubleVariant_ = 0.0;
    char[] charArrayVariant_ = null;
    Object otherVariant_ = null;

    // default vartype
    short variantType_ = VariantEmpty;

    /**
     * Leaves all backing fields at their defaults. getString and getBinary return null for this
     * type, and every other getter throws.
     */
    public ActivexVariant() {
        super();
        variantType_ = VariantEmpty;
    }

    /**
     * Stored as 1 or 0. getBoolean treats any nonzero value as true.
     */
    public ActivexVariant(boolean in) {
        super();
        if (in == true) {
            numberVariant_ = 1;
        } else {
            numberVariant_ = 0;
        }
        variantType_ = VariantBoolean;
    }

    public ActivexVariant(byte in) {
        super();
        numberVariant_ = in;
        variantType_ = VariantByte;
    }

    public ActivexVariant(double in) {
        super();
        doubleVariant_ = in;
        variantType_ = VariantDouble;
    }

    /**
     * The float is widened to double here. getFloat narrows it back exactly, because every float
     * value is representable as a double.
     */
    public ActivexVariant(float in) {
        super();
        doubleVariant_ = in;
        variantType_ = VariantFloat;
    }

    public ActivexVariant(int in) {
        super();
        numberVariant_ = in;
        variantType_ = VariantInt;
    }

    public ActivexVariant(long in) {
        super();
        numberVariant_ = in;
        variantType_ = VariantLongInt;
    }


    public ActivexVariant(String in) {
        super();
        stringVariant_ = in;
        variantType_ = VariantString;
    }

    /**
     * A char array is tagged VariantObject rather than VariantString, so only getBinary can read
     * it back.
     */
    public ActivexVariant(char[] in) {
        super();
        charArrayVariant_ = in;
        variantType_ = VariantObject;
    }

    public ActivexVariant(short in) {
        super();
        numberVariant_ = in;
        variantType_ = VariantShort;
    }

    /**
     * Throws for every type other than VariantBoolean, including integer types that also live in
     * numberVariant_.
     */
    public boolean getBoolean() {
        if (getvt() == VariantBoolean) {
            if (numberVariant_ != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new IllegalStateException(
                    "getBoolean() only legal on Variants of type VariantBoolean, not "
                            + getvt());
        }
    }

    public byte getByte() {
        if (getvt() == VariantByte) {
            // Cast the long to a byte again and return
            return (byte) numberVariant_;
        } else {
            throw new IllegalStateException(
                    "getByte() only legal on Variants of type VariantByte, not "
                            + getvt());
        }
    }

    public double getDouble() {
        if (getvt() == VariantDouble) {
            return doubleVariant_;
        } else {
            throw new IllegalStateException(
                    "getDouble() only legal on Variants of type VariantDouble, not "
                            + getvt());
        }
    }

    public float getFloat() {
        if (getvt() == VariantFloat) {
            // Cast the double to a float
            return (float) doubleVariant_;
        } else {
            throw new IllegalStateException(
                    "getFloat() only legal on Variants of type VariantFloat, not "
                            + getvt());
        }
    }

    /**
     * Also accepts VariantShort. The value was sign-extended into the long, so -5 stored as a
     * short returns -5.
     */
    public int getInt() {
        if (getvt() == VariantInt) {
            // Cast the long to an int
            return (int) numberVariant_;
        } else if (getvt() == VariantShort) {
            // Cast the long to a short
            return (short) numberVariant_;
        } else {
            throw new IllegalStateException(
                    "getInt() only legal on Variants of type VariantInt, not "
                            + getvt());
        }
    }

    /**
     * Accepts VariantInt and VariantLongInt, but not the short or byte types that also use
     * numberVariant_.
     */
    public long getLong() {
        if (getvt() == VariantInt) {
            return (long) numberVariant_;
        } else if (getvt() == VariantLongInt) {
            return numberVariant_;
        } else {
            throw new IllegalStateException(
                    "getLong() only legal on Variants of type VariantLongInt, not "
                            + getvt());
        }
    }

    public short getShort() {
        if (getvt() == VariantShort) {
            // Cast the long to a short
            return (short) numberVariant_;
        } else {
            throw new IllegalStateException(
                    "getShort() only legal on Variants of type VariantShort, not "
                            + getvt());
        }
    }

    /**
     * Returns null for both the empty and null types. Returns the stored reference for
     * VariantString, which is null if the constructor was given null.
     */
    public String getString() {
        if (getvt() == VariantString) {
            return stringVariant_;
        } else if (getvt() == VariantEmpty) {
            return null;
        } else if (getvt() == VariantNull) {
            return null;
        } else {
            throw new IllegalStateException(
                    "getString() only legal on Variants of type VariantString, not "
                            + getvt());
        }
    }

    /**
     * Hands back the same array reference the constructor received, so changes made through it are
     * visible to every holder.
     */
    public char[] getBinary() {
        if (getvt() == VariantObject) {
            return charArrayVariant_;
        } else if (getvt() == VariantEmpty) {
            return null;
        } else if (getvt() == VariantNull) {
            return null;
        } else {
            throw new IllegalStateException(
                    "getString() only legal on Variants of type VariantString, not "
                            + getvt());
        }
    }

    /**
     * Every getter branches on this value, so it decides which backing field each getter reads.
     */
    public short getvt() {
        return variantType_;
    }


}
