package midanix.ridemeter.fees

import kotlin.math.roundToLong

object CurrencyAmountUntilUtil {

   /**
    * Scales a major-unit amount to whole minor units using the currency's decimal count, rounding
    * to the nearest unit. Codes are matched case-insensitively, and an unknown code is treated as
    * 2 decimals. Example: "USD" 12.34 becomes 1234, "jpy" 500 stays 500, and "tnd" 1.5 becomes
    * 1500.
    */
   fun convertToInteger(userCurrency: String, value: Float): Long {
      // The scale factor and the product are Float. A NaN amount makes roundToLong throw, and
      // results beyond the Long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
      return (value * Math.pow(10.0, (currencyDecimalMap.get(userCurrency.lowercase()) ?: 2).toDouble()).toFloat()).roundToLong()
   }

   /**
    * This reverses convertToInteger with the same case-insensitive lookup and the same default of
    * 2 decimals. Example: 1234 "usd" gives 12.34, 125 "mga" gives 12.5, and 500 "jpy" gives 500.0.
    * The Double result is not rounded again to the currency's decimals.
    */
   fun convertToDouble(userCurrency: String, intValue: Long): Double =  intValue / Math.pow(10.0, (currencyDecimalMap.get(userCurrency.lowercase()) ?: 2).toDouble())

   // Number of minor-unit decimals per lowercase currency code; unknown codes default to 2
   val currencyDecimalMap: Map<String, Int> = mapOf(
      "usd" to 2,  // US Dollar
      "eur" to 2,  // Euro
      "jpy" to 0,  // Japanese Yen
      "gbp" to 2,  // British Pound
      "aud" to 2,  // Australian Dollar
      "cad" to 2,  // Canadian Dollar
      "chf" to 2,  // Swiss Franc
      "cny" to 2,  // Chinese Yuan Renminbi
      "sek" to 2,  // Swedish Krona
      "nzd" to 2,  // New Zealand Dollar
      "mxn" to 2,  // Mexican Peso
      "sgd" to 2,  // Singapore Dollar
      "hkd" to 2,  // Hong Kong Dollar
      "nok" to 2,  // Norwegian Krone
      "krw" to 0,  // South Korean Won
      "try" to 2,  // Turkish Lira
      "inr" to 2,  // Indian Rupee
      "rub" to 2,  // Russian Ruble
      "brl" to 2,  // Brazilian Real
      "zar" to 2,  // South African Rand
      "cve" to 2,  // Cape Verde Escudo
      "tnd" to 3,  // Tunisian Dinar
      "nad" to 2,  // Namibian Dollar
      "kmf" to 0,  // Comoro Franc
      "pyg" to 0,  // Paraguay Guarani
      "stn" to 2,  // Sao Tome and Principe Dobra
      "irr" to 2,  // Iranian Rial
      "top" to 2,  // Tonga Pa'anga
      "cop" to 2,  // Colombian Peso
      "mkd" to 2,  // Macedonian Denar
      "bif" to 0,  // Burundi Franc
      "bgn" to 2,  // Bulgarian Lev
      "mvr" to 2,  // Maldives Rufiyaa
      "kpw" to 2,  // North Korean Won
      "all" to 2,  // Albanian Lek
      "ars" to 2,  // Argentine Peso
      "huf" to 2,  // Hungarian Forint
      "idr" to 2,  // Indonesian Rupiah
      "xof" to 0,  // CFA Franc BCEAO
      "aed" to 2,  // United Arab Emirates Dirham
      "wst" to 2,  // Samoan Tala
      "ttd" to 2,  // Trinidad and Tobago Dollar
      "bwp" to 2,  // Botswana Pula
      "sbd" to 2,  // Solomon Islands Dollar
      "crc" to 2,  // Costa Rican Colon
      "kzt" to 2,  // Kazakhstan Tenge
      "clp" to 0,  // Chilean Peso
      "dza" to 2,  // Algerian Dinar
      "sos" to 2,  // Somali Shilling
      "bsd" to 2,  // Bahamian Dollar
      "omr" to 3,  // Omani Rial
      "bbd" to 2,  // Barbados Dollar
      "ron" to 2,  // Romanian Leu
      "pen" to 2,  // Peru Nuevo Sol
      "tjs" to 2,  // Tajikistan Somoni
      "bhd" to 3,  // Bahraini Dinar
      "vuv" to 0,  // Vanuatu Vatu
      "pln" to 2,  // Polish Zloty
      "cdf" to 2,  // Congolese franc
      "mdl" to 2,  // Moldovan Leu
      "twd" to 2,  // Taiwan Dollar
      "pgk" to 2,  // Papua New Guinean kina
      "scr" to 2,  // Seychelles Rupee
      "aoa" to 2,  // Angolan Kwanza
      "lyd" to 3,  // Libyan Dinar
      "awg" to 2,  // Aruban or Dutch Guilder
      "gtq" to 2,  // Guatemala Quetzal
      "vnd" to 0,  // Vietnam Dong
      "mnt" to 2,  // Mongolia Tughrik
      "gel" to 2,  // Georgian Lari
      "byn" to 2,  // Belarusian Ruble
      "btn" to 2,  // Bhutan Ngultrum
      "gmd" to 2,  // Gambian Dalasi
      "yer" to 2,  // Yemen Riyal
      "lbp" to 2,  // Lebanese Pound
      "thb" to 2,  // Thailand Baht
      "tzs" to 2,  // Tanzanian Shilling
      "mad" to 2,  // Moroccan Dirham
      "tmt" to 2,  // Turkmenistan New Manat
      "lak" to 0,  // Lao Kip
      "cup" to 2,  // Cuban Peso
      "pkr" to 2,  // Pakistan Rupee
      "bnd" to 2,  // Brunei Dollar
      "ngn" to 2,  // Nigerian Naira
      "hnl" to 2,  // Honduras Lempira
      "uah" to 2,  // Ukrainian Hryvnia
      "ern" to 2,  // Eritrean Nakfa
      "php" to 2,  // Philippine Peso
      "kgs" to 2,  // Kyrgyzstan Som
      "szl" to 2,  // Swaziland Lilangeni
      "mur" to 2,  // Mauritius Rupee
      "nio" to 2,  // Cordoba Oro
      "dkk" to 2,  // Danish Krone
      "myr" to 2,  // Malaysian Ringgit
      "bmd" to 2,  // Bermudian Dollar
      "uyu" to 2,  // Uruguay Peso
      "ugx" to 2,  // Uganda Shilling
      "kes" to 2,  // Kenyan Shilling
      "kwd" to 3,  // Kuwaiti Dinar
      "shp" to 2,  // St. Helena Pound
      "lkr" to 2,  // Sri Lanka Rupee
      "bzd" to 2,  // Belizean Dollar
      "xpf" to 0,  // CFP Franc
      "czk" to 2,  // Czech Koruna
      "gyd" to 2,  // Guyana Dollar
      "jmd" to 2,  // Jamaican Dollar
      "isk" to 0,  // Iceland Krona
      "mmk" to 2,  // Myanmar Kyat
      "uzs" to 2,  // Uzbekistan Som
      "bdt" to 2,  // Bangladeshi Taka
      "mop" to 2,  // Macau Pataca
      "lrd" to 2,  // Liberian Dollar
      "iqd" to 3,  // Iraqi Dinar
      "rsd" to 2,  // Serbian Dinar
      "pab" to 2,  // Panamanian Balboa
      "bob" to 2,  // Bolivian Boliviano
      "ils" to 2,  // Israeli Shekel
      "sle" to 2,  // Sierra Leonean New Leone
      "dop" to 2,  // Dominican Peso
      "qar" to 2,  // Qatari Rial
      "sdg" to 2,  // Sudanese Pound
      "gip" to 2,  // Gibraltar Pound
      "sar" to 2,  // Saudi Riyal
      "ssp" to 2,  // South Sudan Pound
      "amd" to 2,  // Armenian Dram
      "xcd" to 2,  // East Caribbean Dollar
      "mga" to 1,  // Malagasy ariary
      "rwf" to 0,  // Rwanda Franc
      "zmw" to 2,  // Zambian Kwacha
      "jod" to 3,  // Jordanian Dinar
      "djf" to 0,  // Djibouti Franc
      "mzn" to 2,  // Mozambique Metical
      "ang" to 2,  // Netherlands Antillean Guilder
      "khm" to 2,  // Cambodian riel
      "etb" to 2,  // Ethiopian Birr
      "azn" to 2,  // Azerbaijan New Manat
      "gnf" to 0,  // Guinea Franc
      "mru" to 2,  // Mauritanian Ouguiya
      "egp" to 2,  // Egyptian Pound
      "bam" to 2,  // Bosnia and Herzegovina Convertible Marka
      "afn" to 2,  // Afghanistan Afghani
      "srd" to 2,  // Surinamese Dollar
      "fjd" to 2,  // Fiji Dollar
      "htg" to 2,  // Haitian Gourde
      "ves" to 2,  // Venezuelan Sovereign
      "xaf" to 0,  // CFA Franc BEAC
      "syp" to 2,  // Syrian Pound
      "kyd" to 2,  // Cayman Islands Dollar
      "npr" to 2,  // Nepalese Rupee
      "mwk" to 2,  // Malawian Kwacha
      "ghs" to 2,  // Ghanaian Cedi
      "fkp" to 2 // Falkland Island Pound
   )

}
