/*
 * Stand-in for the native library of the MSA OAID SDK (libmsaoaidsec): the app loads it at start,
 * and its Java side (stubs/src/com/bun/miitmdid) reports an unsupported device, so it holds no code.
 */
