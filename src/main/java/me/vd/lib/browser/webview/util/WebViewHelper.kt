/*
 * Declares an empty helper class that has no members or behavior.
 */
package me.vd.lib.browser.webview.util

class WebViewHelper
