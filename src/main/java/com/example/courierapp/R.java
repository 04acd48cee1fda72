package com.example.courierapp;

public final class R {

    private R() {
        // Utility class
    }

    public static final class color {
        private color() {
            // Utility class
        }

        public static int backgroundColor = 2131034141;

        public static int black = 2131034146;

        public static int cardBackground = 2131034157;

        public static int dividerColor = 2131034215;

        public static int primaryColor = 2131034847;

        public static int primaryDarkColor = 2131034848;

        public static int red_500 = 2131034857;

        public static int secondaryColor = 2131034860;

        public static int selector_nav_item_color = 2131034865;

        public static int textColorPrimary = 2131034872;

        public static int textColorSecondary = 2131034873;

        public static int white = 2131034876;
    }

    public static final class drawable {
        private drawable() {
            // Utility class
        }

        public static int bg_bottom_sheet_home = 2131165306;

        public static int bg_face_guide = 2131165307;

        public static int bg_gradient = 2131165308;

        public static int bg_ktp_guide = 2131165309;

        public static int bg_order_type = 2131165310;

        public static int bg_progress_timer = 2131165311;

        public static int bg_quick_message = 2131165312;

        public static int bg_swipe_track = 2131165313;

        public static int button_primary = 2131165324;

        public static int button_secondary = 2131165325;

        public static int card_bg = 2131165326;

        public static int circle_background = 2131165328;

        public static int ic_active = 2131165355;

        public static int ic_alamat = 2131165356;

        public static int ic_calendar = 2131165358;

        public static int ic_camera = 2131165365;

        public static int ic_camera_plus = 2131165366;

        public static int ic_chat = 2131165367;

        public static int ic_email = 2131165370;

        public static int ic_fee = 2131165371;

        public static int ic_filter = 2131165372;

        public static int ic_gender = 2131165373;

        public static int ic_gps = 2131165374;

        public static int ic_history = 2131165375;

        public static int ic_home = 2131165376;

        public static int ic_inactive = 2131165377;

        public static int ic_income = 2131165378;

        public static int ic_kirim_chat = 2131165380;

        public static int ic_ktp = 2131165381;

        public static int ic_launcher_background = 2131165382;

        public static int ic_launcher_foreground = 2131165383;

        public static int ic_lokasi = 2131165384;

        public static int ic_lokasi_kurir = 2131165385;

        public static int ic_map = 2131165389;

        public static int ic_menu_car = 2131165390;

        public static int ic_menu_food = 2131165392;

        public static int ic_menu_ride = 2131165396;

        public static int ic_menu_send = 2131165397;

        public static int ic_menu_shop = 2131165398;

        public static int ic_mobile = 2131165399;

        public static int ic_my_location = 2131165404;

        public static int ic_nama = 2131165405;

        public static int ic_news = 2131165406;

        public static int ic_no_chat = 2131165407;

        public static int ic_no_history = 2131165408;

        public static int ic_no_messages = 2131165409;

        public static int ic_orders = 2131165410;

        public static int ic_password = 2131165411;

        public static int ic_payments = 2131165412;

        public static int ic_pesan = 2131165413;

        public static int ic_pesanan = 2131165414;

        public static int ic_pickup = 2131165415;

        public static int ic_profile = 2131165416;

        public static int ic_profile_placeholder = 2131165417;

        public static int ic_setting = 2131165419;

        public static int ic_sim = 2131165420;

        public static int ic_stnk = 2131165421;

        public static int ic_swipe_thumb = 2131165422;

        public static int ic_system = 2131165423;

        public static int ic_tarik_saldo = 2131165424;

        public static int ic_topup = 2131165425;

        public static int ic_wallet = 2131165426;

        public static int ic_whatsapp = 2131165427;

        public static int ic_zoom_in = 2131165428;

        public static int ic_zoom_out = 2131165429;

        public static int logo_container = 2131165430;

        public static int logo_courier = 2131165431;

        public static int progress_bar_timer = 2131165516;
    }

    public static final class id {
        private id() {
            // Utility class
        }

        public static int bottomNav = 2131230817;

        public static int bottomSheetActiveOrder = 2131230818;

        public static int btnAcceptOrder = 2131230823;

        public static int btnAttach = 2131230824;

        public static int btnCancelOrder = 2131230825;

        public static int btnCapture = 2131230826;

        public static int btnChangePassword = 2131230827;

        public static int btnChatApp = 2131230828;

        public static int btnChatReceiverWA = 2131230829;

        public static int btnChatWA = 2131230830;

        public static int btnDeclineOrder = 2131230831;

        public static int btnEditBank = 2131230832;

        public static int btnFilter = 2131230833;

        public static int btnHelpCS = 2131230834;

        public static int btnLogin = 2131230835;

        public static int btnLogout = 2131230836;

        public static int btnMyLocation = 2131230837;

        public static int btnNavDropoff = 2131230838;

        public static int btnNavPickup = 2131230839;

        public static int btnQuick1 = 2131230840;

        public static int btnQuick2 = 2131230841;

        public static int btnQuick3 = 2131230842;

        public static int btnRegister = 2131230843;

        public static int btnSend = 2131230844;

        public static int btnTopUp = 2131230845;

        public static int btnWithdraw = 2131230846;

        public static int btnZoomIn = 2131230847;

        public static int btnZoomOut = 2131230848;

        public static int cardPriceDetail = 2131230858;

        public static int cardSwipeAction = 2131230859;

        public static int cardWallet = 2131230860;

        public static int containerItems = 2131230885;

        public static int coordinatorLayout = 2131230891;

        public static int cvLogo = 2131230899;

        public static int dividerTotalItems = 2131230922;

        public static int edtAccountName = 2131230939;

        public static int edtAccountNumber = 2131230940;

        public static int edtAlamatKTP = 2131230941;

        public static int edtAmount = 2131230942;

        public static int edtBankName = 2131230943;

        public static int edtBirthDate = 2131230944;

        public static int edtConfirmPassword = 2131230945;

        public static int edtEmail = 2131230946;

        public static int edtFeedback = 2131230947;

        public static int edtItemPrice = 2131230948;

        public static int edtJenisKelamin = 2131230949;

        public static int edtKendaraan = 2131230950;

        public static int edtMerekKendaraan = 2131230951;

        public static int edtMessage = 2131230952;

        public static int edtNIK = 2131230953;

        public static int edtName = 2131230954;

        public static int edtNewPassword = 2131230955;

        public static int edtNoSIM = 2131230956;

        public static int edtOldPassword = 2131230957;

        public static int edtPassword = 2131230958;

        public static int edtPhone = 2131230959;

        public static int edtPlatKendaraan = 2131230960;

        public static int edtTahunKendaraan = 2131230961;

        public static int edtTanggalBerakhirSIM = 2131230962;

        public static int edtTipeKendaraan = 2131230963;

        public static int fabEditProfilePhoto = 2131230974;

        public static int fragmentContainer = 2131230992;

        public static int incomeChart = 2131231022;

        public static int infoAlamat = 2131231025;

        public static int infoBankName = 2131231026;

        public static int infoBankNumber = 2131231027;

        public static int infoBankOwner = 2131231028;

        public static int infoBirthDate = 2131231029;

        public static int infoEmail = 2131231030;

        public static int infoGender = 2131231031;

        public static int infoKendaraan = 2131231032;

        public static int infoNik = 2131231033;

        public static int infoPhone = 2131231034;

        public static int infoPlat = 2131231035;

        public static int infoSim = 2131231036;

        public static int infoSimExpired = 2131231037;

        public static int ivEmptyIcon = 2131231043;

        public static int ivFaceGuide = 2131231044;

        public static int ivJenisOrder = 2131231045;

        public static int ivKtpGuide = 2131231046;

        public static int ivLogo = 2131231047;

        public static int ivNotifIcon = 2131231048;

        public static int ivProfileLarge = 2131231049;

        public static int ivProfileTop = 2131231050;

        public static int ivTransactionType = 2131231051;

        public static int ivUserPhoto = 2131231052;

        public static int iv_widget = 2131231053;

        public static int labelDropoff = 2131231056;

        public static int labelDropoffDetail = 2131231057;

        public static int labelItem = 2131231058;

        public static int labelPayment = 2131231059;

        public static int labelPickup = 2131231060;

        public static int labelPickupDetail = 2131231061;

        public static int layoutButtons = 2131231064;

        public static int layoutItemDetail = 2131231065;

        public static int layoutJenisOrder = 2131231066;

        public static int layoutKendaraanDetail = 2131231067;

        public static int layoutKendaraanLanjutan = 2131231068;

        public static int layoutPermissionCamera = 2131231069;

        public static int layoutPermissionLocation = 2131231070;

        public static int layoutPermissionOverlay = 2131231071;

        public static int layoutQuickMessages = 2131231072;

        public static int layoutRatingReceiver = 2131231073;

        public static int layoutRatingSender = 2131231074;

        public static int layoutSelfieKtpGuide = 2131231075;

        public static int layoutTotalItems = 2131231076;

        public static int layoutUploadKtp = 2131231077;

        public static int layoutUploadSelfie = 2131231078;

        public static int layoutUploadSim = 2131231079;

        public static int layoutUploadStnk = 2131231080;

        public static int llEmpty = 2131231090;

        public static int llEmptyMessage = 2131231091;

        public static int llEmptyState = 2131231092;

        public static int lottieRadar = 2131231093;

        public static int map = 2131231096;

        public static int nav_history = 2131231156;

        public static int nav_home = 2131231157;

        public static int nav_message = 2131231158;

        public static int nav_wallet = 2131231159;

        public static int progressTimer = 2131231201;

        public static int ratingReceiver = 2131231205;

        public static int ratingSender = 2131231206;

        public static int rvChats = 2131231219;

        public static int rvHistory = 2131231220;

        public static int rvMessages = 2131231221;

        public static int rvNotifications = 2131231222;

        public static int rvRecentOrders = 2131231223;

        public static int rvTransactions = 2131231224;

        public static int sliderAction = 2131231272;

        public static int switchStatus = 2131231302;

        public static int tabLayout = 2131231303;

        public static int tabLayoutMessage = 2131231304;

        public static int tilAlamat = 2131231337;

        public static int tilBirthDate = 2131231338;

        public static int tilConfirmPassword = 2131231339;

        public static int tilEmail = 2131231340;

        public static int tilJenisKelamin = 2131231341;

        public static int tilKendaraan = 2131231342;

        public static int tilNIK = 2131231343;

        public static int tilName = 2131231344;

        public static int tilNoSIM = 2131231345;

        public static int tilPassword = 2131231346;

        public static int tilPhone = 2131231347;

        public static int tilTglSIM = 2131231348;

        public static int toolbar = 2131231354;

        public static int toolbarChat = 2131231355;

        public static int tvChatBadge = 2131231367;

        public static int tvChatTime = 2131231368;

        public static int tvDriverFare = 2131231369;

        public static int tvDropoff = 2131231370;

        public static int tvDropoffAddress = 2131231371;

        public static int tvEmptyMessage = 2131231372;

        public static int tvEmptyTitle = 2131231373;

        public static int tvForgotPassword = 2131231374;

        public static int tvGreeting = 2131231375;

        public static int tvGuideText = 2131231376;

        public static int tvHistoryCode = 2131231377;

        public static int tvHistoryCustomer = 2131231378;

        public static int tvHistoryDate = 2131231379;

        public static int tvHistoryItem = 2131231380;

        public static int tvHistoryStatus = 2131231381;

        public static int tvHistoryTarif = 2131231382;

        public static int tvIncomeMonth = 2131231383;

        public static int tvIncomeToday = 2131231384;

        public static int tvInfoLabel = 2131231385;

        public static int tvInfoValue = 2131231386;

        public static int tvItem = 2131231387;

        public static int tvItemName = 2131231388;

        public static int tvItemNameDialog = 2131231389;

        public static int tvItemNotes = 2131231390;

        public static int tvItemPrice = 2131231391;

        public static int tvItemQtyName = 2131231392;

        public static int tvJenisOrder = 2131231393;

        public static int tvLabelKontakPenerima = 2131231394;

        public static int tvLabelKontakPengirim = 2131231395;

        public static int tvLabelReceiver = 2131231396;

        public static int tvLabelSender = 2131231397;

        public static int tvLastMessage = 2131231398;

        public static int tvLogin = 2131231399;

        public static int tvMessageLeft = 2131231400;

        public static int tvMessageRight = 2131231401;

        public static int tvNotes = 2131231402;

        public static int tvNotifDate = 2131231403;

        public static int tvNotifMessage = 2131231404;

        public static int tvNotifTitle = 2131231405;

        public static int tvOrderCode = 2131231406;

        public static int tvOrderTitle = 2131231407;

        public static int tvPaymentMethod = 2131231408;

        public static int tvPaymentMethodDetail = 2131231409;

        public static int tvPickup = 2131231410;

        public static int tvPickupAddress = 2131231411;

        public static int tvProfileName = 2131231412;

        public static int tvProfileStatus = 2131231413;

        public static int tvReceiver = 2131231414;

        public static int tvReceiverName = 2131231415;

        public static int tvRegister = 2131231416;

        public static int tvSectionKeamanan = 2131231417;

        public static int tvSectionKendaraan = 2131231418;

        public static int tvSectionLisensi = 2131231419;

        public static int tvSectionPribadi = 2131231420;

        public static int tvSender = 2131231421;

        public static int tvSenderName = 2131231422;

        public static int tvStatus = 2131231423;

        public static int tvStatusKtp = 2131231424;

        public static int tvStatusLabel = 2131231425;

        public static int tvStatusPermissionCamera = 2131231426;

        public static int tvStatusPermissionLocation = 2131231427;

        public static int tvStatusPermissionOverlay = 2131231428;

        public static int tvStatusSelfie = 2131231429;

        public static int tvStatusSim = 2131231430;

        public static int tvStatusStnk = 2131231431;

        public static int tvStatusText = 2131231432;

        public static int tvSubtitle = 2131231433;

        public static int tvSubtitleTopup = 2131231434;

        public static int tvSwipeHint = 2131231435;

        public static int tvTarif = 2131231436;

        public static int tvTimeLeft = 2131231437;

        public static int tvTimeRight = 2131231438;

        public static int tvTimer = 2131231439;

        public static int tvTitle = 2131231440;

        public static int tvTitleTopup = 2131231441;

        public static int tvTotalBalance = 2131231442;

        public static int tvTotalItemsPrice = 2131231443;

        public static int tvTotalOrdersToday = 2131231444;

        public static int tvTransactionAmount = 2131231445;

        public static int tvTransactionDate = 2131231446;

        public static int tvTransactionTitle = 2131231447;

        public static int tvUnreadCount = 2131231448;

        public static int tvUserName = 2131231449;

        public static int tvWelcome = 2131231450;

        public static int viewFinder = 2131231457;

        public static int viewPager = 2131231458;

        public static int viewUnreadDot = 2131231459;
    }

    public static final class layout {
        private layout() {
            // Utility class
        }

        public static int activity_camera_capture = 2131427356;

        public static int activity_chat = 2131427357;

        public static int activity_incoming_order = 2131427358;

        public static int activity_login = 2131427359;

        public static int activity_main = 2131427360;

        public static int activity_order_detail = 2131427361;

        public static int activity_profile = 2131427362;

        public static int activity_register = 2131427363;

        public static int dialog_change_password = 2131427381;

        public static int dialog_edit_bank = 2131427382;

        public static int dialog_edit_shop_item = 2131427383;

        public static int dialog_order = 2131427384;

        public static int dialog_rating = 2131427385;

        public static int dialog_topup = 2131427386;

        public static int fragment_history = 2131427387;

        public static int fragment_home = 2131427388;

        public static int fragment_message = 2131427389;

        public static int fragment_order_history = 2131427390;

        public static int fragment_transaction_history = 2131427391;

        public static int fragment_wallet = 2131427392;

        public static int item_chat_left = 2131427395;

        public static int item_chat_right = 2131427396;

        public static int item_chat_room = 2131427397;

        public static int item_history = 2131427398;

        public static int item_notification = 2131427399;

        public static int item_order = 2131427400;

        public static int item_order_detail_item = 2131427401;

        public static int item_profile_info = 2131427402;

        public static int item_quick_message = 2131427403;

        public static int item_transaction = 2131427404;

        public static int layout_floating_widget = 2131427405;
    }

    public static final class menu {
        private menu() {
            // Utility class
        }

        public static int bottom_nav_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
            // Utility class
        }

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {
            // Utility class
        }

        public static int radar_searching = 2131755009;
    }

    public static final class string {
        private string() {
            // Utility class
        }

        public static int app_name = 2131820574;

        public static int gcm_defaultSenderId = 2131820645;

        public static int google_api_key = 2131820646;

        public static int google_app_id = 2131820647;

        public static int google_crash_reporting_api_key = 2131820648;

        public static int google_storage_bucket = 2131820649;

        public static int project_id = 2131820765;
    }

    public static final class style {
        private style() {
            // Utility class
        }

        public static int CircleShape = 2131886364;

        public static int Theme_AppCompat_Translucent = 2131886617;

        public static int Theme_CourierApp = 2131886618;
    }

    public static final class xml {
        private xml() {
            // Utility class
        }

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int file_paths = 2132017154;
    }
}
