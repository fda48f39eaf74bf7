/*
 * Stand-in for the maker's core library (cn.jiguang.api), which cannot be had: the SDKs that
 * register with the core.
 */
package cn.jiguang.api;

public enum SdkType {
    JVERIFICATION
}
