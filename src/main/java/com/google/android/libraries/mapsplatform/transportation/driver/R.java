package com.google.android.libraries.mapsplatform.transportation.driver;

public final class R {
  public static final class xml {
    private xml() {}

    public static final int com_google_android_libraries_mapsplatform_transportation_driver_phenotype = 2132148226;
  }

  private R() {}

  public static final class raw {
    private raw() {}

    public static final int com_google_android_libraries_mapsplatform_transportation_driver_heterodyne_info = 2131886084;
    public static final int com_google_android_libraries_mapsplatform_transportation_driver_registration_info = 2131886085;
  }
}
