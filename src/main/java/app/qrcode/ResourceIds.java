package app.qrcode;

/**
 * Holds Android resource IDs as literal int constants, in nested classes split by resource type as
 * the section comments mark. Callers can reach drawables, IDs, arrays, colours, raw files,
 * dimensions and strings through these names. Each value is a fixed number, so it matches a
 * resource only while the build assigns that same ID. If the resources are renumbered, these names
 * point at another resource or at none. Fields set in static blocks are not compile-time
 * constants, while fields set inline are, and this changes how callers may use them.
 */
public final class ResourceIds {
	//R.drawable
	public static final class DrawableIds{
		/**
		 * Declared blank and assigned in the static block below, so it is not a compile-time
		 * constant. Each read loads the field at run time, and the first read initializes
		 * DrawableIds.
		 */
		public static final int qrcode_scan_line;

		static {
			// The static block must assign each blank final field exactly once, or the class won't
			// compile.
			qrcode_scan_line = 2130838613;
		}
	}
	//R.id
	public static final class MessageIds{
		/**
		 * All eight IDs here are blank finals set in the static block, so none of them can serve
		 * as a case label in a switch statement. Callers must test them with if and == instead.
		 */
		public static final int image_decode_failed;
		public static final int return_scan_result;
		public static final int launch_product_query;
		public static final int quit;
		public static final int restart_preview;
		public static final int decode;
		public static final int decode_failed;
		public static final int decode_succeeded;

		static {
			// The eight values are all distinct, so each one identifies a single entry when
			// compared against an incoming ID.
			image_decode_failed = 2131689486;
			return_scan_result = 2131689494;
			launch_product_query = 2131689488;
			quit = 2131689492;
			restart_preview = 2131689493;
			decode = 2131689481;
			decode_failed = 2131689482;
			decode_succeeded = 2131689483;
		}
	}
	//R.array
	public static final class ArrayIds{
		/**
		 * Inline initializers make these three compile-time constants. The compiler copies the
		 * number into each caller, so a caller compiled against an older value keeps it until
		 * recompiled, and reading them does not initialize ArrayIds.
		 */
		public static final int preferences_front_light_options = 2131623940;
		public static final int preferences_front_light_values = 2131623941;
		public static final int country_codes = 2131623937;
	}
	//R.color
	public static final class ColorIds{
		/**
		 * This class is mixed: result_view and viewfinder_mask are blank finals set in the static
		 * block, while the other nine are initialized inline and so are compile-time constants.
		 */
		public static final int result_view;
		public static final int viewfinder_mask;
		public static final int result_points = 2131558632;
		/**
		 * result_text and, further down, contents_text share their names with fields in StringIds
		 * but hold different values, so qualify them with the enclosing class.
		 */
		public static final int result_text = 2131558633;
		public static final int status_text = 2131558651;
		public static final int transparent = 2131558677;
		public static final int viewfinder_laser = 2131558683;
		public static final int result_minor_text = 2131558631;
		public static final int contents_text = 2131558512;
		public static final int encode_view = 2131558543;
		public static final int possible_result_points = 2131558617;

		static {
			// Only these two in this class can't appear where a constant expression is required,
			// such as a case label or an annotation value.
			result_view = 2131558634;
			viewfinder_mask = 2131558684;
		}
	}
	//R.raw
	public static final class RawIds{
		/**
		 * Like the drawable ID, beep is set in a static block and read at run time.
		 */
		public static final int beep;

		static {
			beep = 2131165184;
		}
	}
	//R.dimen
	public static final class DimenIds{

		/**
		 * scanner_font_size comes from the static block, while standard_padding and half_padding
		 * are inline compile-time constants.
		 */
		public static final int scanner_font_size;
		public static final int standard_padding = 2131296462;
		public static final int half_padding = 2131296427;	

		static {
			scanner_font_size = 2131296461;
		}
	}
	
	//R.string
	public static final class StringIds{
		/**
		 * Every string ID here is initialized inline, so all are compile-time constants and
		 * StringIds has no static initializer to run. The fields are in no particular order, so
		 * find one by name rather than by position.
		 */
		public static final int wifi_changing_network = 2131231969;
		public static final int msg_sure = 2131231906;
		public static final int msg_default_time = 2131231888;
		public static final int result_uri = 2131231960;
		public static final int menu_encode_mecard = 2131231872;
		public static final int result_sms = 2131231957;
		public static final int history_empty = 2131231867;
		public static final int result_text = 2131231959;
		public static final int msg_default_mms_subject = 2131231886;
		public static final int button_sms = 2131231840;
		public static final int menu_history = 2131231875;
		public static final int button_add_contact = 2131231821;
		public static final int msg_google_product = 2131231893;
		public static final int msg_sbc_failed = 2131231898;
		public static final int preferences_disable_exposure_title = 2131231928;
		public static final int menu_encode_vcard = 2131231873;
		public static final int button_custom_product_search = 2131231824;
		public static final int msg_sbc_book_not_searchable = 2131231897;
		public static final int msg_camera_framework_bug = 2131231883;
		public static final int preferences_result_title = 2131231943;
		public static final int preferences_bulk_mode_summary = 2131231913;
		public static final int history_empty_detail = 2131231868;
		public static final int msg_default_meta = 2131231885;
		public static final int preferences_decode_1D_industrial_title = 2131231918;
		public static final int preferences_custom_product_search_summary = 2131231916;
		public static final int preferences_custom_product_search_title = 2131231917;
		public static final int button_show_map = 2131231839;
		public static final int button_wifi = 2131231842;
		public static final int msg_sbc_snippet_unavailable = 2131231903;
		public static final int preferences_vibrate_title = 2131231948;
		public static final int msg_share_text = 2131231905;
		public static final int button_get_directions = 2131231827;
		public static final int result_calendar = 2131231952;
		public static final int button_search_book_contents = 2131231832;
		public static final int contents_phone = 2131231858;
		public static final int preferences_orientation_title = 2131231939;
		public static final int preferences_decode_PDF417_title = 2131231922;
		public static final int msg_sbc_searching_book = 2131231902;
		public static final int sbc_name = 2131231962;
		public static final int button_cancel = 2131231823;
		public static final int msg_error = 2131231891;
		public static final int button_add_calendar = 2131231820;
		public static final int history_clear_one_history_text = 2131231864;
		public static final int app_name = 2131230851;
		public static final int msg_redirect = 2131231896;
		public static final int msg_invalid_value = 2131231895;
		public static final int result_product = 2131231956;
		public static final int msg_share_explanation = 2131231904;
		public static final int preferences_bulk_mode_title = 2131231914;
		public static final int preferences_front_light_summary = 2131231933;
		public static final int qr_scan_prompt = 2131231546;
		public static final int contents_contact = 2131231855;
		public static final int history_send = 2131231869;
		public static final int bookmark_picker_name = 2131231818;
		public static final int msg_sbc_no_page_returned = 2131231899;
		public static final int preferences_disable_barcode_scene_mode_title = 2131231925;
		public static final int result_geo = 2131231954;
		public static final int preferences_play_beep_title = 2131231940;
		public static final int button_dial = 2131231825;
		public static final int result_email_address = 2131231953;
		public static final int result_address_book = 2131231951;
		public static final int result_tel = 2131231958;
		public static final int preferences_invert_scan_summary = 2131231936;
		public static final int msg_sbc_results = 2131231901;
		public static final int msg_sbc_page = 2131231900;
		public static final int contents_location = 2131231857;
		public static final int app_picker_name = 2131231814;
		public static final int menu_settings = 2131231876;
		public static final int msg_google_books = 2131231892;
		public static final int preferences_remember_duplicates_summary = 2131231941;
		public static final int preferences_actions_title = 2131231910;
		public static final int menu_share = 2131231877;
		public static final int preferences_name = 2131231938;
		public static final int button_share_bookmark = 2131231834;
		public static final int msg_intent_failed = 2131231894;
		public static final int preferences_general_title = 2131231935;
		public static final int msg_default_type = 2131231889;
		public static final int history_clear_text = 2131231865;
		public static final int button_share_contact = 2131231838;
		public static final int preferences_decode_1D_product_title = 2131231919;
		public static final int preferences_front_light_title = 2131231934;
		public static final int button_product_search = 2131231831;
		public static final int preferences_disable_continuous_focus_title = 2131231927;
		public static final int history_title = 2131231870;
		public static final int preferences_search_country = 2131231945;
		public static final int contents_sms = 2131231859;
		public static final int button_mms = 2131231828;
		public static final int preferences_device_bug_workarounds_title = 2131231924;
		public static final int button_share_clipboard = 2131231837;
		public static final int button_open_browser = 2131231830;
		public static final int preferences_decode_Aztec_title = 2131231920;
		public static final int msg_bulk_mode_scanned = 2131231882;
		public static final int menu_help = 2131231874;
		public static final int history_email_title = 2131231866;
		public static final int msg_default_status = 2131231887;
		public static final int preferences_decode_Data_Matrix_title = 2131231921;
		public static final int preferences_front_light_on = 2131231932;
		public static final int preferences_auto_open_web_title = 2131231912;
		public static final int preferences_disable_continuous_focus_summary = 2131231926;
		public static final int preferences_disable_metering_title = 2131231929;
		public static final int preferences_scanning_title = 2131231944;
		public static final int result_wifi = 2131231961;
		public static final int contents_email = 2131231856;
		public static final int button_share_by_email = 2131231835;
		public static final int button_book_search = 2131231822;
		public static final int preferences_copy_to_clipboard_title = 2131231915;
		public static final int preferences_auto_focus_title = 2131231911;
		public static final int preferences_front_light_auto = 2131231930;
		public static final int preferences_supplemental_summary = 2131231946;
		public static final int preferences_supplemental_title = 2131231947;
		public static final int preferences_front_light_off = 2131231931;
		public static final int preferences_decode_QR_title = 2131231923;
		public static final int preferences_invert_scan_title = 2131231937;
		public static final int result_isbn = 2131231955;
		public static final int msg_default_format = 2131231884;
		public static final int button_share_by_sms = 2131231836;
		public static final int msg_encode_contents_failed = 2131231890;
		public static final int preferences_remember_duplicates_title = 2131231942;
		public static final int button_email = 2131231826;
		public static final int button_share_app = 2131231833;
		public static final int msg_unmount_usb = 2131231907;
		public static final int button_ok = 2131231829;
		public static final int button_web_search = 2131231841;
		public static final int contents_text = 2131231860;
	}
}
