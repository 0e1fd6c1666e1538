/*
 * Stand-in for libc++_shared.so, the shared C++ runtime that LicensingWrapper loads before the
 * licensing library. The licensing stand-in is plain C and needs nothing from it, so this library
 * is empty: it only lets System.loadLibrary("c++_shared") succeed.
 */
