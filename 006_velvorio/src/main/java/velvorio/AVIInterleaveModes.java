package velvorio;

/**
 * Package-private, so only types in the velvorio package can use these modes.
 */
interface AVIInterleaveModes {
    enum AVI_MODES { STATIC, DYNAMIC, INTERLEAVE };
}
