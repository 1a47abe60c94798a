/*
 * Maps a mobile country code to a display string naming a country and its international dialing
 * prefix, such as "Brazil (+55)" for 724. The lookup is one stateless switch. Unknown codes give
 * an empty string rather than null. Several codes share one country, so the mapping cannot be
 * reversed from the returned text.
 */
package unnamed;

/**
 * Holds only the static lookup and has no fields.
 */
public class CountryDialingCodes {    
    /**
     * @return Name/dialing code of a given country based on
     *         the specified MCC (mobile country code), or an
     *         empty string for an unknown code.
     */    
    public static String getCountryName(final int mcc)
    {
        // Cases are grouped under region comments only to make them easier to read. The switch
        // selects by numeric value alone. Each label may appear only once, so adding a code that
        // is already present will not compile.
        switch(mcc)
        {
            //America
            case 334: return "Mexico (+52)";            
            // Example: MCC 302 gives "Canada (+1)", which has the same prefix as the United States
            // entries, so the prefix alone cannot identify the country.
            case 302: return "Canada (+1)";
            
            // 316 falls through to the return for 313, so both give "United States (+1)"; 310 and
            // 311 further down return the same string, four codes in all.
            case 316:
            case 313: return "United States (+1)";
            
            // 901 lies far outside the 3xx and 7xx values around it, but a case's position in the
            // switch has no effect on the result.
            case 901: return "Satellite Networks (+882)";
            
            // The block moves to 7xx codes here; a caller wanting only the prefix can take the
            // text between the parentheses, e.g. 716 gives "+51".
            case 716: return "Peru (+51)";
            case 730: return "Chile (+56)";
            case 722: return "Argentina Republic (+54)";
            case 724: return "Brazil (+55)";
            case 748: return "Uruguay (+598)";
            case 744: return "Paraguay (+595)";
            case 740: return "Ecuador (+593)";
            case 732: return "Colombia (+57)";
            case 734: return "Venezuela (+58)";
            case 736: return "Bolivia (+591)";
            case 702: return "Belize (+501)";      
            case 746: return "Suriname (+597)";      
            case 710: return "Nicaragua (+505)";
            case 712: return "Costa Rica (+506)";
            case 714: return "Panama (+507)";
            case 706: return "El Salvador (+503)";
            case 704: return "Guatemala (+502)";
            case 738: return "Guyana (+592)";      
            // 3xx codes resume here; several entries below carry four-digit prefixes, such as
            // "+1868" for 374, which a caller splitting on the parentheses gets intact.
            case 372: return "Haiti (+509)";
            case 374: return "Trinidad and Tobago (+1868)";      
            case 376: return "Virgin Islands, U.S. (+1340)"; 
            case 364: return "Bahamas (+1242)";
            case 338: return "Jamaica (+1876)";
            case 342: return "Barbados (+1246)";
            case 708: return "Honduras (+504)";
            case 370: return "Dominican Republic (+1809)";
            case 348: return "British Virgin Islands (+284)";
            case 308: return "St. Pierre & Miquelon (+508)";
            case 363: return "Aruba (+297)";
            case 362: return "Netherlands Antilles (+599)";
            case 365: return "Anguilla (+1264)";
            case 366: return "Dominica (+1767)";
            case 344: return "Antigua and Barbuda (+1268)";
            case 350: return "Bermuda (+1441)";
            case 346: return "Cayman Islands (+1345)";
            case 354: return "Montserrat (+1664)";
            // Second United States group: 310 falls through to the return for 311, matching 313
            // and 316 above.
            case 310:
            case 311: return "United States (+1)";
            case 356: return "Saint Kitts and Nevis (+1869)";
            case 360: return "St. Vincent & Gren. (+1784)";
            case 358: return "Saint Lucia (+1758)";
            case 352: return "Grenada (+1473)";
            case 340: return "French Guiana (+594)";
            case 368: return "Cuba (+53)";
           
            //Europe
            case 290: return "Greenland (+299)";
            // European codes here mostly lie in the 2xx range; the block opens with 290 ahead of
            // 208, again without effect on the lookup.
            case 208: return "France (+33)";
            // Each result is a fixed string literal and nothing is built at run time, so repeated
            // calls with the same code return the same string.
            case 222: return "Italy (+39)";
            case 226: return "Romania (+40)";
            case 206: return "Belgium (+32)";
            case 228: return "Switzerland (+41)";
            // To get only the name, cut before the last " (": for 204 that gives "Netherlands". No
            // name in this method has parentheses of its own.
            case 204: return "Netherlands (+31)";
            case 214: return "Spain (+34)";
            case 262: return "Germany (+49)";
            case 268: return "Portugal (+351)";
            case 260: return "Poland (+48)";
            case 216: return "Hungary (+36)";
            case 280: return "Cyprus (+357)";
            case 230: return "Czech Rep. (+420)";
            // One-digit prefixes such as "+7" here and "+1" above are the shortest codes a caller
            // parsing the result must accept.
            case 250: return "Russian Federation (+7)";			
            case 255: return "Ukraine (+380)";
            case 242: return "Norway (+47)";
            case 238: return "Denmark (+45)";
            case 272: return "Ireland (+353)";			
            case 240: return "Sweden (+46)";
            case 244: return "Finland (+358)";
            case 202: return "Greece (+30)";
            case 294: return "Macedonia (+389)";
            case 295: return "Liechtenstein (+423)";
            case 293: return "Slovenia (+386)";
            case 219: return "Croatia (+385)";			
            case 288: return "Faroe Islands (+298)";
            case 257: return "Belarus (+375)";
            case 286: return "Turkey (+90)";
            case 220: return "Serbia (+381)";
            case 218: return "Bosnia & Herzegov. (+387)";
            case 232: return "Austria (+43)";
            case 283: return "Armenia (+374)";
            // 234 falls through to 235, so both United Kingdom codes return the same string.
            case 234:
            case 235: return "United Kingdom (+44)";
            case 212: return "Monaco (+377)";
            case 284: return "Bulgaria (+359)";
            case 259: return "Moldova (+373)";
            case 247: return "Latvia (+371)";
            case 248: return "Estonia (+372)";
            case 246: return "Lithuania (+370)";
            case 270: return "Luxembourg (+352)";
            case 213: return "Andorra (+376)";
            case 231: return "Slovakia (+421)";
            case 282: return "Georgia (+995)";
            case 266: return "Gibraltar (+350)";
            case 276: return "Albania (+355)";
            case 274: return "Iceland (+354)";
            case 278: return "Malta (+356)";
            case 297: return "Montenegro (+382)";
            
            //Africa
            case 622: return "Chad (+235)";
            // African codes run through the 6xx range, from 602 for Egypt to 657 for Eritrea, and
            // the cases are not in numeric order.
            case 607: return "Gambia (+220)";
            // Example: getCountryName(655) matches here and returns "South Africa (+27)"; 656 has
            // no case and yields the empty string.
            case 655: return "South Africa (+27)";            
            case 646: return "Madagascar (+261)";            
            case 621: return "Nigeria (+234)";
            case 637: return "Somalia (+252)";
            case 606: return "Libya (+218)";
            case 602: return "Egypt (+20)";
            case 603: return "Algeria (+213)";
            case 610: return "Mali (+223)";
            case 638: return "Djibouti (+253)";
            case 657: return "Eritrea (+291)";
            case 612: return "Ivory Coast (+225)";
            case 636: return "Ethiopia (+251)";
            case 620: return "Ghana (+233)";
            case 639: return "Kenya (+254)";
            case 650: return "Malawi (+265)";
            case 641: return "Uganda (+256)";
            case 643: return "Mozambique (+258)";
            case 652: return "Botswana (+267)";
            case 653: return "Swaziland (+268)";
            case 649: return "Namibia (+264)";
            case 651: return "Lesotho (+266)";
            case 648: return "Zimbabwe (+263)";
            case 605: return "Tunisia (+216)";
            case 604: return "Morocco (+212)";
            case 640: return "Tanzania (+255)";
            case 645: return "Zambia (+260)";
            case 647: return "Reunion (+262)";
            case 634: return "Sudan (+249)";
            case 642: return "Burundi (+257)";
            case 635: return "Rwanda (+250)";
            case 628: return "Gabon (+241)";
            case 616: return "Benin (+229)";
            case 654: return "Comoros (+269)";
            case 613: return "Burkina Faso (+226)";
            case 617: return "Mauritius (+230)";
            case 625: return "Cape Verde (+238)";
            case 624: return "Cameroon (+237)";
            case 614: return "Niger (+227)";
            case 633: return "Seychelles (+248)";
            case 623: return "Central African Rep. (+236)";
            case 627: return "Equatorial Guinea (+240)";
            case 632: return "Guinea-Bissau (+245)";
            case 609: return "Mauritania (+222)";
            case 611: return "Guinea (+224)";            
            case 631: return "Angola (+244)";
            case 629: return "Congo, Republic (+242)";            
            case 630: return "Congo, Dem. Rep. (+243)";
            case 619: return "Sierra Leone (+232)";
            case 618: return "Liberia (+231)";
            case 626: return "Sao Tome & Principe (+239)";
            case 608: return "Senegal (+221)";
            case 615: return "Togo (+228)";            
                        
            //Asia
            case 467: return "Korea N., Dem. People's Rep. (+850)";
            // Asian codes span 4xx and some 5xx values, e.g. 510 Indonesia and 525 Singapore, so
            // the 5xx range is shared with the Oceania block below.
            case 427: return "Qatar (+974)";
            case 426: return "Bahrain (+973)";
            case 470: return "Bangladesh (+880)";
            case 528: return "Brunei Darussalam (+673)";
            case 456: return "Cambodia (+855)";
            case 460: return "China (+86)";
            case 432: return "Iran (+98)";
            case 402: return "Bhutan (+975)";
            case 418: return "Iraq (+964)";
            case 428: return "Mongolia (+976)";
            case 454: return "Hongkong, China (+852)";
            // 405 falls through to 404, giving "India (+91)" for both codes.
            case 405:
            case 404: return "India (+91)";
            case 510: return "Indonesia (+62)";
            case 425: return "Israel (+972)";
            case 440: return "Japan (+81)";
            case 416: return "Jordan (+962)";
            case 450: return "Korea S, Republic of (+82)";
            case 455: return "Macao, China (+853)";
            case 502: return "Malaysia (+60)";
            case 472: return "Maldives (+960)";
            case 414: return "Burma (+95)";
            case 429: return "Nepal (+977)";
            case 421: return "Yemen (+967)";
            case 410: return "Pakistan (+92)";
            case 515: return "Philippines (+63)";
            case 422: return "Oman (+968)";
            case 514: return "Timor-Leste (+670)";
            case 420: return "Saudi Arabia (+966)";
            case 525: return "Singapore (+65)";
            case 413: return "Sri Lanka (+94)";
            case 417: return "Syrian Arab Republic (+963)";
            case 438: return "Turkmenistan (+993)";
            case 436: return "Tajikistan (+992)";            
            case 520: return "Thailand (+66)";
            case 424: return "United Arab Emirates (+971)";
            case 412: return "Afghanistan (+93)";
            case 434: return "Uzbekistan (+998)";
            case 452: return "Viet Nam (+84)";            
            case 466: return "Taiwan (+886)";
            case 437: return "Kyrgyzstan (+996)";
            case 415: return "Lebanon (+961)";            
            case 419: return "Kuwait (+965)";
            case 400: return "Azerbaijan (+994)";
            case 401: return "Kazakhstan (+73)";
            case 457: return "Laos P.D.R. (+856)";
            
            //Australia/Oceania
            case 542: return "Fiji (+679)";            
            // Oceania codes run from 505 to 550 and are interleaved numerically with the Asian 5xx
            // codes above; only the comments separate the two blocks.
            case 545: return "Kiribati (+686)";
            case 539: return "Tonga (+676)";
            case 537: return "Papua New Guinea (+675)";      
            case 547: return "French Polynesia (+689)";      
            case 550: return "Micronesia (+691)";      
            case 548: return "Cook Islands (+682)";      
            case 544: return "American Samoa (+684)";      
            case 546: return "New Caledonia (+687)";            
            case 530: return "New Zealand (+64)";
            case 541: return "Vanuatu (+678)";
            case 540: return "Solomon Islands (+677)";
            // 505 returns "Australia (+61)"; 506 has no case anywhere and reaches the default.
            case 505: return "Australia (+61)";
            case 549: return "Samoa (+685)";
            
            // Any code without a case, including 0, negative values and 999, returns an empty
            // string, so callers detect an unknown code by an empty result, not by null.
            default: return "";
        }	
    }
}
