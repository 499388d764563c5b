/*
 * Enumerates reader models by constant name, starting with DEVICE_UNKNOWN. ordinal() follows
 * declaration order, so inserting a constant mid-list shifts the ordinal of every constant after
 * it.
 */
package app.tlv;

public enum DeviceModel {
    DEVICE_UNKNOWN,
    DEVICE_UNIMAG_PRO,
    DEVICE_UNIMAG,
    DEVICE_UNIJACK,

    DEVICE_UNIPAY,
    DEVICE_UNIPAY_USB,
    DEVICE_MINISMART_II,
    DEVICE_VP3300_AJ,
    DEVICE_VP3300_AJ_USB,

    DEVICE_BTPAY,
    DEVICE_BTPAY_USB,
    DEVICE_BTMAG,

    DEVICE_AUGUSTA,
    DEVICE_UNIPAY_I_V,
    DEVICE_UNIPAY_I_V_USB,
    DEVICE_KIOSK_III,
    DEVICE_VENDI,
    DEVICE_VP3300_USB,
    DEVICE_VP3300_BT,
    DEVICE_VP3300_BT_USB,
    DEVICE_VP3300_COM,
    DEVICE_VP2000,
    DEVICE_NEO2_USB,
    DEVICE_NEO2_BT,
    DEVICE_VP8800,
    DEVICE_SECUREMAG,
    DEVICE_SECUREMAG_KB,
    DEVICE_VP8800_BT
}
