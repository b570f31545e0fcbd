package com.ixbevia.android;

/**
 * Wrapper class for accessing package resources.
 */
public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static final int color_primary = 2131034155;

    public static final int color_primary_subtle = 2131034156;

    public static final int color_primary_subtle_more = 2131034157;

    public static final int color_secondary = 2131034158;

    public static final int color_secondary_subtle = 2131034159;

    public static final int color_secondary_subtle_more = 2131034160;

    public static final int icon = 2131034182;
  }

  public static final class drawable {
    private drawable() { }

    public static final int baseline_block_24 = 2131165263;

    public static final int baseline_circle_24 = 2131165264;

    public static final int baseline_file_download_24 = 2131165265;

    public static final int baseline_file_download_done_24 = 2131165266;

    public static final int baseline_file_upload_24 = 2131165267;

    public static final int baseline_loop_24 = 2131165268;

    public static final int ic_baseline_delete_24 = 2131165300;

    public static final int ic_baseline_mark_email_read_24 = 2131165301;

    public static final int ic_launcher_background = 2131165308;

    public static final int ic_launcher_foreground = 2131165309;

    public static final int splash_icon = 2131165324;
  }

  public static final class mipmap {
    private mipmap() { }

    public static final int ic_launcher = 2131492864;

    public static final int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() { }

    public static final int app_name = 2131623964;

    public static final int default_web_client_id = 2131624030;

    public static final int firebase_database_url = 2131624035;

    public static final int gcm_defaultSenderId = 2131624036;

    public static final int google_api_key = 2131624037;

    public static final int google_app_id = 2131624038;

    public static final int google_crash_reporting_api_key = 2131624039;

    public static final int google_storage_bucket = 2131624040;

    public static final int project_id = 2131624048;
  }

  public static final class style {
    private style() { }

    public static final int Theme_Blackcom = 2131689748;

    public static final int Theme_Blackcom_Starting = 2131689749;
  }

  public static final class xml {
    private xml() { }

    public static final int backup_rules = 2131820544;

    public static final int data_extraction_rules = 2131820545;

    public static final int provider_paths = 2131820546;
  }
}
