/*
 * Holds app-wide constants: store and web links built from the package name, contact details, the
 * base folder name, analytics event names with their parameter keys, and billing and preference
 * keys.
 */
package gallaro.fixvideo.videorepairtool

val VIDFIX_MARKET_ADDRESS = "$APP_MARKET_PREFIX$VIDFIX_PACKAGE_NAME"
const val APP_MARKET_PREFIX = "market://details?id="
const val VIDFIX_PACKAGE_NAME = "gallaro.fixvideo.videorepairtool"
const val STORE_LINK = "https://play.google.com/store/apps/details?id="
/**
 * This is the web store page, the browser counterpart of the market address above.
 */
val VIDFIX_LINK = STORE_LINK + VIDFIX_PACKAGE_NAME

const val PRIVACY_POLICY_LINK = "https://policy.example/privacy"
const val SUPPORT_MAIL = "support@mail.example"


const val BASE_FOLDER_NAME = "VidFix"

/**
 * Name of folder that contains videos that is saved by AZ Screen Recorder.
 */
const val AZ_SCREEN_RECORDER_FOLDER = "AzScreenRecorder"

/**
 * Each FB_EVENT name below is logged with the FB_PARAM key that follows it, where one exists.
 */
const val FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRUPTED = "open_document_tree_for_corrupted"
const val FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRECT = "open_document_tree_for_correct"
const val FB_EVENT_GRANT_PERMISSION = "grant_permission"
const val FB_PARAM_GRANT_PERMISSION = "allow"
const val FB_EVENT_GOT_CORRUPTED_VIDEO_FROM_DOCUMENT_TREE = "got_corrupted_video_from_document"
const val FB_EVENT_CORRUPTED_VIDEO_NUMBER = "number_of_corrupted_videos"
const val FB_PARAM_CORRUPTED_VIDEO_NUMBER = "number"
const val FB_EVENT_REPAIR_CLICK = "repair_click"
const val FB_PARAM_CORRUPT_PATH = "corrupt_path"
const val FB_PARAM_REFERENCE_PATH = "reference_path"
const val FB_EVENT_PURCHASE_CLICK = "purchase_click"
const val FB_EVENT_RATE_IN_APP = "rate_in_app"
const val FB_PARAM_RATING = "rating"
const val FB_EVENT_REPAIR_AGAIN_CLICK = "repair_again_click"
const val FB_EVENT_FOLDER_OF_CORRUPT = "folder_of_corrupt"
const val FB_PARAM_FOLDER_OF_CORRUPT = "folder_name"
const val FB_EVENT_FIX_RESULT = "fix_result"
const val FB_PARAM_FIX_RESULT = "is_succeeded"
const val FB_EVENT_REPAIR_FAILED = "repair_failed"
const val FB_EVENT_REMOVE_WATERMARK_CLICK = "remove_watermark_click"
const val FB_EVENT_SAVE_CLICK = "save_click"
const val FB_EVENT_SHARE_CLICK = "share_click"

/**
 * MainActivity queries purchase state with the literal "lifetime_pro", which must stay equal to
 * this id.
 */
const val PRODUCT_LIFETIME_ID = "lifetime_pro"
/**
 * This is the preference key name only; its stored value is read and written elsewhere.
 */
const val PREF_VIP = "IsVip"
