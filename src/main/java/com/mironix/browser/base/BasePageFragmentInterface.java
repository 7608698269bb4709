/*
 * Lets a page fragment report whether it drives the controller bar itself.
 */
package com.mironix.browser.base;

// 某些fragment得自己处理底部栏
public interface BasePageFragmentInterface {
    boolean handleControllerBar(); 
}
