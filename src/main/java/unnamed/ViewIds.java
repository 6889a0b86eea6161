/*
 * Holds int constants that serve as view and tag ids; nothing here reads or combines them. Fields
 * are listed in character-code order of their names, so an upper-case letter sorts before an
 * underscore and an underscore before a lower-case letter: listMode (2131362400) comes just before
 * list_item (2131362401), and tabMode before tag_accessibility_actions. Values rise strictly down
 * the list, with gaps between some neighbours, so list position and numeric order agree.
 */
package unnamed;

/**
 * Ids of views and view tags.
 */
public final class ViewIds {

    /**
     * Every field is a compile-time constant, so other classes copy the value in when they are
     * compiled. Changing a value here has no effect on those classes until they are recompiled
     * too.
     */
    public static final int accessibility_action_clickable_span = 2131361811;

    /**
     * Names sort as text, not as numbers, and the values rise in that same order. For example, _0
     * is 2131361812, _1 is 2131361813 and _10 is 2131361814.
     */
    public static final int accessibility_custom_action_0 = 2131361812;

    public static final int accessibility_custom_action_1 = 2131361813;

    /**
     * This id cannot be worked out as the _0 id plus the suffix. _0 + 10 would be 2131361822,
     * which is the id of _18.
     */
    public static final int accessibility_custom_action_10 = 2131361814;

    public static final int accessibility_custom_action_11 = 2131361815;

    public static final int accessibility_custom_action_12 = 2131361816;

    public static final int accessibility_custom_action_13 = 2131361817;

    public static final int accessibility_custom_action_14 = 2131361818;

    public static final int accessibility_custom_action_15 = 2131361819;

    public static final int accessibility_custom_action_16 = 2131361820;

    public static final int accessibility_custom_action_17 = 2131361821;

    public static final int accessibility_custom_action_18 = 2131361822;

    public static final int accessibility_custom_action_19 = 2131361823;

    /**
     * Suffix 2 comes after suffix 19 in text order, so its value is 2131361824, one above _19 at
     * 2131361823. Code that loops over these actions has to list the fields by name rather than
     * add to a base value.
     */
    public static final int accessibility_custom_action_2 = 2131361824;

    public static final int accessibility_custom_action_20 = 2131361825;

    public static final int accessibility_custom_action_21 = 2131361826;

    public static final int accessibility_custom_action_22 = 2131361827;

    public static final int accessibility_custom_action_23 = 2131361828;

    public static final int accessibility_custom_action_24 = 2131361829;

    public static final int accessibility_custom_action_25 = 2131361830;

    public static final int accessibility_custom_action_26 = 2131361831;

    public static final int accessibility_custom_action_27 = 2131361832;

    public static final int accessibility_custom_action_28 = 2131361833;

    public static final int accessibility_custom_action_29 = 2131361834;

    /**
     * _3 is 2131361835, between _29 at 2131361834 and _30 at 2131361836, because 3 sorts after 29
     * and before 30 as text.
     */
    public static final int accessibility_custom_action_3 = 2131361835;

    public static final int accessibility_custom_action_30 = 2131361836;

    public static final int accessibility_custom_action_31 = 2131361837;

    /**
     * No name continues 4 to 9 with a second digit, so _4 to _9 run unbroken from 2131361838 to
     * 2131361843.
     */
    public static final int accessibility_custom_action_4 = 2131361838;

    public static final int accessibility_custom_action_5 = 2131361839;

    public static final int accessibility_custom_action_6 = 2131361840;

    public static final int accessibility_custom_action_7 = 2131361841;

    public static final int accessibility_custom_action_8 = 2131361842;

    public static final int accessibility_custom_action_9 = 2131361843;

    /**
     * The values are not contiguous. _9 is 2131361843 and action_bar is 2131361848, so no id in
     * between belongs to this class.
     */
    public static final int action_bar = 2131361848;

    /**
     * action_bar and the six names that extend it run unbroken from 2131361848 to 2131361854.
     */
    public static final int action_bar_activity_content = 2131361849;

    public static final int action_bar_container = 2131361850;

    public static final int action_bar_root = 2131361851;

    public static final int action_bar_spinner = 2131361852;

    public static final int action_bar_subtitle = 2131361853;

    public static final int action_bar_title = 2131361854;

    /**
     * No field holds 2131361855, so action_container starts a new run that goes unbroken to
     * action_mode_close_button at 2131361864.
     */
    public static final int action_container = 2131361856;

    public static final int action_context_bar = 2131361857;

    public static final int action_divider = 2131361858;

    public static final int action_image = 2131361859;

    public static final int action_menu_divider = 2131361860;

    public static final int action_menu_presenter = 2131361861;

    public static final int action_mode_bar = 2131361862;

    public static final int action_mode_bar_stub = 2131361863;

    public static final int action_mode_close_button = 2131361864;

    /**
     * There is another gap here: action_mode_close_button is 2131361864 and action_text is
     * 2131361867. Range checks over these ids are only valid within a run that is known to be
     * unbroken.
     */
    public static final int action_text = 2131361867;

    /**
     * action_text, actions, activity_chooser_view_content and add run unbroken from 2131361867 to
     * 2131361870.
     */
    public static final int actions = 2131361868;

    public static final int activity_chooser_view_content = 2131361869;

    public static final int add = 2131361870;

    /**
     * alertTitle is four above add. From here on most neighbours are far apart: async is 20 above
     * alertTitle, at 2131361894.
     */
    public static final int alertTitle = 2131361874;

    public static final int async = 2131361894;

    public static final int blocking = 2131361908;

    public static final int buttonPanel = 2131361947;

    public static final int checkbox = 2131361972;

    public static final int checked = 2131361973;

    public static final int chronometer = 2131361979;

    /**
     * content and contentPanel are adjacent, as are custom and customPanel (2131362015,
     * 2131362016) and decor_content_parent and default_activity_button (2131362029, 2131362030).
     */
    public static final int content = 2131362005;

    public static final int contentPanel = 2131362006;

    public static final int custom = 2131362015;

    public static final int customPanel = 2131362016;

    public static final int decor_content_parent = 2131362029;

    public static final int default_activity_button = 2131362030;

    public static final int dialog_button = 2131362038;

    public static final int edit_query = 2131362077;

    /**
     * expand_activities_button and expanded_menu are adjacent at 2131362143 and 2131362144.
     */
    public static final int expand_activities_button = 2131362143;

    public static final int expanded_menu = 2131362144;

    public static final int forever = 2131362178;

    public static final int fragment_container_view_tag = 2131362181;

    /**
     * group_divider at 2131362334 is 153 above fragment_container_view_tag at 2131362181, the
     * widest gap between neighbours in the class.
     */
    public static final int group_divider = 2131362334;

    public static final int home = 2131362342;

    public static final int icon = 2131362347;

    public static final int icon_group = 2131362348;

    public static final int image = 2131362353;

    public static final int info = 2131362365;

    public static final int italic = 2131362372;

    /**
     * line1 and line3 are adjacent at 2131362395 and 2131362396. No field is named line2, so line1
     * plus one gives line3's value.
     */
    public static final int line1 = 2131362395;

    public static final int line3 = 2131362396;

    public static final int listMode = 2131362400;

    public static final int list_item = 2131362401;

    public static final int message = 2131362438;

    public static final int multiply = 2131362474;

    /**
     * none and normal are 2131362486 and 2131362487. notification_background skips 2131362488 and
     * starts a run that goes unbroken through on at 2131362493.
     */
    public static final int none = 2131362486;

    public static final int normal = 2131362487;

    public static final int notification_background = 2131362489;

    public static final int notification_main_column = 2131362490;

    public static final int notification_main_column_container = 2131362491;

    public static final int off = 2131362492;

    public static final int on = 2131362493;

    public static final int parentPanel = 2131362505;

    public static final int progress_circular = 2131362528;

    public static final int progress_horizontal = 2131362529;

    public static final int radio = 2131362539;

    public static final int right_icon = 2131362563;

    public static final int right_side = 2131362564;

    public static final int screen = 2131362573;

    /**
     * scrollIndicatorDown, scrollIndicatorUp and scrollView run from 2131362575 to 2131362577, and
     * the search_ names begin three later at 2131362580.
     */
    public static final int scrollIndicatorDown = 2131362575;

    public static final int scrollIndicatorUp = 2131362576;

    public static final int scrollView = 2131362577;

    public static final int search_badge = 2131362580;

    public static final int search_bar = 2131362581;

    public static final int search_button = 2131362582;

    public static final int search_close_btn = 2131362583;

    /**
     * search_edit_frame skips 2131362584 and 2131362585, and search_go_btn skips 2131362587. From
     * search_go_btn the run goes unbroken to search_voice_btn at 2131362592.
     */
    public static final int search_edit_frame = 2131362586;

    public static final int search_go_btn = 2131362588;

    public static final int search_mag_icon = 2131362589;

    public static final int search_plate = 2131362590;

    public static final int search_src_text = 2131362591;

    public static final int search_voice_btn = 2131362592;

    public static final int select_dialog_listview = 2131362604;

    public static final int shortcut = 2131362614;

    public static final int spacer = 2131362633;

    public static final int special_effects_controller_view_tag = 2131362634;

    public static final int split_action_bar = 2131362639;

    /**
     * src_atop, src_in and src_over run from 2131362644 to 2131362646.
     */
    public static final int src_atop = 2131362644;

    public static final int src_in = 2131362645;

    public static final int src_over = 2131362646;

    public static final int submenuarrow = 2131362657;

    public static final int submit_area = 2131362659;

    public static final int tabMode = 2131362670;

    /**
     * The tag_ ids from here to tag_window_insets_animation_callback run unbroken from 2131362671
     * to 2131362683. Each id must stay distinct from every other id here, because one view can
     * hold a value under each of them at once.
     */
    public static final int tag_accessibility_actions = 2131362671;

    public static final int tag_accessibility_clickable_spans = 2131362672;

    public static final int tag_accessibility_heading = 2131362673;

    public static final int tag_accessibility_pane_title = 2131362674;

    public static final int tag_on_apply_window_listener = 2131362675;

    public static final int tag_on_receive_content_listener = 2131362676;

    public static final int tag_on_receive_content_mime_types = 2131362677;

    public static final int tag_screen_reader_focusable = 2131362678;

    public static final int tag_state_description = 2131362679;

    public static final int tag_transition_group = 2131362680;

    public static final int tag_unhandled_key_event_manager = 2131362681;

    public static final int tag_unhandled_key_listeners = 2131362682;

    public static final int tag_window_insets_animation_callback = 2131362683;

    /**
     * text and text2 are adjacent (2131362688, 2131362689). The two textSpacer names are adjacent
     * three higher (2131362692, 2131362693).
     */
    public static final int text = 2131362688;

    public static final int text2 = 2131362689;

    public static final int textSpacerNoButtons = 2131362692;

    public static final int textSpacerNoTitle = 2131362693;

    public static final int time = 2131362715;

    public static final int title = 2131362719;

    public static final int titleDividerNoCustom = 2131362720;

    /**
     * title_template skips 2131362721, which is one above titleDividerNoCustom.
     */
    public static final int title_template = 2131362722;

    public static final int topPanel = 2131362732;

    /**
     * unchecked at 2131362786 is 54 above topPanel. uniform follows it directly, and up skips
     * 2131362788.
     */
    public static final int unchecked = 2131362786;

    public static final int uniform = 2131362787;

    public static final int up = 2131362789;

    /**
     * Each of the three view_tree ids is exactly one above the last, from 2131362807 to
     * 2131362809. Two names must never share a value, or a lookup by one name would find the value
     * stored under the other.
     */
    public static final int view_tree_lifecycle_owner = 2131362807;

    public static final int view_tree_saved_state_registry_owner = 2131362808;

    public static final int view_tree_view_model_store_owner = 2131362809;

    /**
     * visible_removing_fragment_view_tag is four above the last view_tree id.
     */
    public static final int visible_removing_fragment_view_tag = 2131362813;

    /**
     * wrap_content at 2131362821 is the largest value, 1010 above the smallest,
     * accessibility_action_clickable_span at 2131361811. A table indexed by value minus the
     * smallest would leave most of its slots without a field.
     */
    public static final int wrap_content = 2131362821;
}
