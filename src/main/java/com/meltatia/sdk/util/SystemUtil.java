package com.meltatia.sdk.util;

import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.common.SystemProperties;
import com.meltatia.sdk.helper.TerminalHelper;

public class SystemUtil {

	public static String getSystemModel() {
		return Common.getModel();
	}

	/**
	 * True on the maker's own terminal models, whose firmware reports a terminal type.
	 */
	public static boolean isModelWizarpos() {
		// Any terminal type other than -1 counts.
		return TerminalHelper.getTerminalType() != -1;
	}

	/**
	 * True on a terminal with the CUP logo, as the system property ro.meltatia.logo says.
	 */
	public static boolean isLogoCUP() {
		// The default makes an unset property read as not CUP. Case is ignored.
		return "CUP".equalsIgnoreCase(SystemProperties.get("ro.meltatia.logo", ""));
	}
}
