/*
 * Holds constant string event ids, one per user action, grouped by screen: main start actions,
 * camera capture, nine grid, green menu, frame editing, audio, loop and preview playback, save
 * options and the management list. Each value is the string that is passed around, so renaming a
 * constant is harmless but changing a value changes the id itself.
 */
package obmevo.kidsstopmotion.utils;

public class OnEventId {
    /**
     * These are the four main_start ids, one per start action.
     */
    public static final String main_start_photo = "main_start_photo";
    public static final String main_start_video = "main_start_video";
    public static final String main_start_manage = "main_start_manage";
    public static final String main_start_bbs = "main_start_bbs";

    public static final String video_shut_single_photo="video_shut_single_photo";//相机拍单张照片
    public static final String video_open_nine_grid="video_open_nine_grid";
    public static final String video_save_single_photo="video_save_single_photo";

    public static final String video_close_nine_grid="video_close_nine_grid";
    public static final String video_generate_anim="video_generate_anim";//生成动画

    /**
     * This group covers the green menu: opening and closing it, choosing the background, and the
     * green and blue check options.
     */
    public static final String video_green_menu_open="video_green_menu_open";
    public static final String video_green_close="video_green_close";
    public static final String video_green_bg_select="video_green_bg_select";
    public static final String video_green_check_green="video_green_check_green";
    public static final String video_green_check_blue="video_green_check_blue";
    public static final String video_green_open="video_green_open";

    /**
     * The value matches the constant name exactly, spelling included, so code comparing strings
     * must use these same values.
     */
    public static final String video_eidt_swap_frame="video_eidt_swap_frame";
    public static final String video_eidt_delete_frame="video_eidt_delete_frame";

    public static final String video_edit_open_audio_list="video_edit_open_audio_list";
    /**
     * The name ends in "rec" but the value ends in "recording", so any matching on the string must
     * use the value.
     */
    public static final String video_edit_add_audio_from_rec="video_edit_add_audio_from_recording";
    public static final String video_edit_add_audio_from_file="video_edit_add_audio_from_file";

    public static final String video_edit_open_loop_play="video_edit_open_loop_play";
    public static final String video_edit_close_loop_play="video_edit_close_loop_play";

    public static final String video_edit_preview_play="video_edit_preview_play";

    /**
     * There is one id per save option, told apart only by its numeric suffix.
     */
    public static final String video_edit_save_1080="video_edit_save_1080";
    public static final String video_edit_save_720="video_edit_save_720";
    public static final String video_edit_save_540="video_edit_save_540";
    public static final String video_edit_save_480="video_edit_save_480";

    public static final String video_edit_save_gif540="video_edit_save_gif540";
    public static final String video_edit_save_gif480="video_edit_save_gif480";

    public static final String manage_open_video_edit="manage_open_video_edit";
    public static final String manage_delete_video_item="manage_delete_video_item";

    public static final String video_edit_add_photo_from_file="video_edit_add_photo_from_file";
    /**
     * The name ends in "cam" but the value ends in "camera".
     */
    public static final String video_edit_add_photo_from_cam="video_edit_add_photo_from_camera";
}
