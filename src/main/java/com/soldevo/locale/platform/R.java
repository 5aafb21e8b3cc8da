package com.soldevo.locale.platform;

public final class R
{
	public static final class drawable
	{
		public static final int soldevo_locale_border = 0x7f020039;
	}

	public static final class integer
	{
		public static final int soldevo_locale_maximum_blurb_length = 0x7f050000;
	}

	public static final class string
	{
		public static final int soldevo_locale_menu_dontsave = 2131165190;

		public static final int soldevo_locale_menu_help = 2131165191;

		public static final int soldevo_locale_menu_save = 2131165192;

		public static final int soldevo_locale_application_not_available = 2131165184;

		public static final int soldevo_locale_breadcrumb_format = 2131165185;

		public static final int soldevo_locale_breadcrumb_separator = 2131165186;

		public static final int soldevo_locale_marketactivity_dialog_message = 2131165188;

		public static final int soldevo_locale_marketactivity_dialog_title = 2131165187;

		public static final int soldevo_locale_marketactivity_dialog_button_search = 2131165189;
	}

	public static final class style
	{
		public static final int Theme_Locale_Dark = 2131230720;

		public static final int Theme_Locale_Dialog = 2131230722;

		public static final int Theme_Locale_Light = 2131230721;
	}

	public static final class id
	{
		public static final int soldevo_locale_menu_dontsave = 2131034113;

		public static final int soldevo_locale_menu_help = 2131034112;

		public static final int soldevo_locale_menu_save = 2131034114;
	}

	public static final class menu
	{
		public static final int soldevo_locale_help_save_dontsave = 2131492865;
	}
}
