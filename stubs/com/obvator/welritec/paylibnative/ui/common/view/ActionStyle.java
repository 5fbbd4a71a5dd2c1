// Stand-in for the pay library's button style, the value that CardPayState holds.
package com.obvator.welritec.paylibnative.ui.common.view;

public final class ActionStyle {
}
