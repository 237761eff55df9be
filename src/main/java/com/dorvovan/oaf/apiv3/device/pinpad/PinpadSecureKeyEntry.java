package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Types of the secure key entry mode, where key components and manager passwords are typed on
 * the pad itself.
 */
public class PinpadSecureKeyEntry {

    private PinpadSecureKeyEntry() {
    }

    /** Algorithm of the key entered by components. */
    public enum SecureEntryKeyTypeEnum {
        SECURE_ENTRY_KEY_TYPE_ENUM_DES,
        SECURE_ENTRY_KEY_TYPE_ENUM_AES
    }

    /** What is typed in the secure key entry mode: manager passwords or key components. */
    public enum SecureKeyEntryModeEnum {
        ENTRY_MODE_ENUM_PASSWORD,
        ENTRY_MODE_ENUM_KEY
    }

    /**
     * Manager password step; the ordinal is sent to the device (verify A = 0, set A first = 1,
     * set A second = 2, then B from 3 and C from 6).
     */
    public enum ManagerPwdInputMode {
        MODE_INPUT_VERIFY_PWD_A,
        MODE_INPUT_PWD_A_FIRST,
        MODE_INPUT_PWD_A_SECOND,
        MODE_INPUT_VERIFY_PWD_B,
        MODE_INPUT_PWD_B_FIRST,
        MODE_INPUT_PWD_B_SECOND,
        MODE_INPUT_VERIFY_PWD_C,
        MODE_INPUT_PWD_C_FIRST,
        MODE_INPUT_PWD_C_SECOND
    }

    /** Which key component is being typed. */
    public enum KeyComponentInputMode {
        MODE_INPUT_COMPONENT_A,
        MODE_INPUT_COMPONENT_B,
        MODE_INPUT_COMPONENT_C
    }

    /** Number of components the key is split into. */
    public enum KeyComponentNumEnum {
        COMPONENT_2,
        COMPONENT_3
    }

    /** Length of the key entered by components. */
    public enum SecureKeyEntryLenEnum {
        LEN_ENUM_DES,
        LEN_ENUM_DES_16,
        LEN_ENUM_DES_24,
        LEN_ENUM_AES_16,
        LEN_ENUM_AES_24,
        LEN_ENUM_AES_32
    }

    /** Result of a key component entry: the code and the component's check value. */
    public interface OnPinpadSecureKeyComponentEntryListener {
        void onInputKeyComponentResult(int retCode, byte[] kcv);

        void onSendKey(byte keyCode);
    }

    /** Result of a manager password entry. */
    public interface OnPinpadSecureManagerPwdListener {
        void onInputPasswordResult(int retCode);

        void onSendKey(byte keyCode);
    }

    /** Screen rectangles of the keys of the secure key entry keyboard. */
    public static class PinpadSecureKeyLayoutEntity extends PinpadLayoutEntity {
    }
}
