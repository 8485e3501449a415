package com.college.smartattendance;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int action_logout = 2131296318;
        public static int btnAction = 2131296362;
        public static int btnAddStudent = 2131296363;
        public static int btnAddTeacher = 2131296364;
        public static int btnCloseSession = 2131296365;
        public static int btnCompanyEmail = 2131296366;
        public static int btnCompanySite = 2131296367;
        public static int btnContribute = 2131296368;
        public static int btnCopyStudentInfo = 2131296369;
        public static int btnDeveloperSite = 2131296370;
        public static int btnDone = 2131296371;
        public static int btnDownloadPdf = 2131296372;
        public static int btnDownloadReport = 2131296373;
        public static int btnEditSubjects = 2131296374;
        public static int btnExport = 2131296375;
        public static int btnFetch = 2131296376;
        public static int btnFetchAttendance = 2131296377;
        public static int btnFetchStudent = 2131296378;
        public static int btnGenerateAdminCard = 2131296379;
        public static int btnGenerateId = 2131296380;
        public static int btnGenerateQR = 2131296381;
        public static int btnGenerateStudentId = 2131296382;
        public static int btnLogin = 2131296383;
        public static int btnManualAdd = 2131296384;
        public static int btnMarkAttendance = 2131296385;
        public static int btnNext = 2131296386;
        public static int btnOpenWebQR = 2131296387;
        public static int btnRefresh = 2131296388;
        public static int btnRefreshLocation = 2131296389;
        public static int btnRefreshTeacherLocation = 2131296390;
        public static int btnScanQR = 2131296391;
        public static int btnShareTeacherCard = 2131296392;
        public static int btnSignup = 2131296393;
        public static int btnStop = 2131296394;
        public static int btnTakeAttendance = 2131296395;
        public static int btnToggle = 2131296396;
        public static int btnUploadAdminImage = 2131296397;
        public static int btnUploadImage = 2131296398;
        public static int btnUploadStudentImage = 2131296399;
        public static int btnViewAdminDetails = 2131296400;
        public static int btnViewAttendance = 2131296401;
        public static int btnViewReport = 2131296402;
        public static int btnViewStudentDetails = 2131296403;
        public static int btnViewTeacherDetails = 2131296404;
        public static int btnViewTeacherList = 2131296405;
        public static int centerContent = 2131296412;
        public static int edtDate = 2131296483;
        public static int edtEmail = 2131296484;
        public static int edtEndDate = 2131296485;
        public static int edtName = 2131296486;
        public static int edtPassword = 2131296487;
        public static int edtRollNo = 2131296488;
        public static int edtSearch = 2131296489;
        public static int edtStartDate = 2131296490;
        public static int edtStudentQuery = 2131296491;
        public static int footer = 2131296518;
        public static int idCardRoot = 2131296541;
        public static int imgAdminProfile = 2131296546;
        public static int imgFullQR = 2131296547;
        public static int imgProfile = 2131296548;
        public static int imgQR = 2131296549;
        public static int imgQr = 2131296550;
        public static int imgStudentProfile = 2131296551;
        public static int imgSuccess = 2131296552;
        public static int layoutAttendanceSummary = 2131296565;
        public static int layoutResult = 2131296566;
        public static int rbStudent = 2131296693;
        public static int rbTeacher = 2131296694;
        public static int recyclerAllTeachers = 2131296696;
        public static int recyclerApprovedTeachers = 2131296697;
        public static int recyclerAttendance = 2131296698;
        public static int recyclerTeachers = 2131296699;
        public static int recyclerView = 2131296700;
        public static int spinnerSessions = 2131296749;
        public static int spinnerSubject = 2131296750;
        public static int spinnerSubjectFilter = 2131296751;
        public static int spinnerTime = 2131296752;
        public static int spinnerTimeSlot = 2131296753;
        public static int toolbar = 2131296810;
        public static int txtAdmin = 2131296822;
        public static int txtAdminCreated = 2131296823;
        public static int txtAdminDevice = 2131296824;
        public static int txtAdminEmail = 2131296825;
        public static int txtAdminInfo = 2131296826;
        public static int txtAdminLatLng = 2131296827;
        public static int txtAdminLocation = 2131296828;
        public static int txtAdminName = 2131296829;
        public static int txtAdminPlace = 2131296830;
        public static int txtApprovedBy = 2131296831;
        public static int txtAttendancePercentage = 2131296832;
        public static int txtAttendanceTitle = 2131296833;
        public static int txtBigDate = 2131296834;
        public static int txtBigTime = 2131296835;
        public static int txtCountdown = 2131296836;
        public static int txtCreated = 2131296837;
        public static int txtCreatedAt = 2131296838;
        public static int txtDate = 2131296839;
        public static int txtDateTime = 2131296840;
        public static int txtDevice = 2131296841;
        public static int txtDeviceId = 2131296842;
        public static int txtDistance = 2131296843;
        public static int txtEmail = 2131296844;
        public static int txtForgotPassword = 2131296845;
        public static int txtFullCountdown = 2131296846;
        public static int txtFullPresentCount = 2131296847;
        public static int txtFullQRId = 2131296848;
        public static int txtFullSubject = 2131296849;
        public static int txtFullTime = 2131296850;
        public static int txtGreeting = 2131296851;
        public static int txtLastAttendance = 2131296852;
        public static int txtLatLng = 2131296853;
        public static int txtLiveCount = 2131296854;
        public static int txtLivePresentCount = 2131296855;
        public static int txtLocationName = 2131296856;
        public static int txtMessage = 2131296857;
        public static int txtName = 2131296858;
        public static int txtPermCamera = 2131296859;
        public static int txtPermInternet = 2131296860;
        public static int txtPermLocation = 2131296861;
        public static int txtPresentCount = 2131296862;
        public static int txtQRId = 2131296863;
        public static int txtQRSubject = 2131296864;
        public static int txtQRTime = 2131296865;
        public static int txtRole = 2131296866;
        public static int txtRollNo = 2131296867;
        public static int txtStatus = 2131296868;
        public static int txtStudentId = 2131296869;
        public static int txtSubWelcome = 2131296870;
        public static int txtSubject = 2131296871;
        public static int txtTeacher = 2131296872;
        public static int txtTeacherLatLng = 2131296873;
        public static int txtTeacherPlace = 2131296874;
        public static int txtTime = 2131296875;
        public static int txtTimeSlot = 2131296876;
        public static int txtTimer = 2131296877;
        public static int txtTitle = 2131296878;
        public static int txtToken = 2131296879;
        public static int txtTotal = 2131296880;
        public static int txtTotalClasses = 2131296881;
        public static int txtUid = 2131296882;
        public static int txtUserGuide = 2131296883;
        public static int txtWelcome = 2131296884;
        public static int webView = 2131296899;
    }

    public static final class layout {
        private layout() {}
        public static int activity_add_teacher = 2131492892;
        public static int activity_admin_dashboard = 2131492893;
        public static int activity_admin_details = 2131492894;
        public static int activity_admin_generate_id_card = 2131492895;
        public static int activity_admin_report = 2131492896;
        public static int activity_attendance_control = 2131492897;
        public static int activity_attendance_report = 2131492898;
        public static int activity_generate_id_card = 2131492899;
        public static int activity_generate_student_id_card = 2131492900;
        public static int activity_main = 2131492901;
        public static int activity_student_attendance_report = 2131492902;
        public static int activity_student_details = 2131492903;
        public static int activity_teacher_attendance = 2131492904;
        public static int activity_teacher_attendance_list = 2131492905;
        public static int activity_teacher_details = 2131492906;
        public static int activity_teacher_full_details = 2131492907;
        public static int activity_teacher_list = 2131492908;
        public static int activity_teacher_student_lookup = 2131492909;
        public static int activity_user_guidelines = 2131492910;
        public static int activity_view_teacher_attendance = 2131492911;
        public static int activity_webview = 2131492912;
        public static int attendance_success = 2131492913;
        public static int dialog_fullscreen_qr = 2131492932;
        public static int item_attendance = 2131492936;
        public static int item_teacher = 2131492937;
        public static int row_attendance = 2131492995;
        public static int row_student_attendance = 2131492996;
        public static int student_dashboard = 2131493000;
        public static int teacher_dashboard = 2131493002;
        public static int toolbar_main = 2131493003;
        public static int welcome_activity = 2131493004;
    }

    public static final class anim {
        private anim() {}
        public static int success_anim = 2130772012;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_distance_card = 2131230842;
        public static int bg_id_card = 2131230843;
        public static int bg_input = 2131230844;
        public static int card_bg = 2131230853;
        public static int circle_bg = 2131230854;
        public static int circle_mask = 2131230855;
        public static int college_logo = 2131230856;
        public static int ic_launcher_foreground = 2131230895;
        public static int ic_location = 2131230896;
        public static int ic_logout = 2131230897;
        public static int ic_success = 2131230909;
        public static int line_divider = 2131230910;
        public static int student_placeholder = 2131230983;
        public static int success = 2131230984;
        public static int teacher_logo = 2131230985;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886110;
        public static int app_toolbar_title = 2131886111;
        public static int gcm_defaultSenderId = 2131886169;
        public static int google_api_key = 2131886173;
        public static int google_app_id = 2131886174;
        public static int google_crash_reporting_api_key = 2131886175;
        public static int google_storage_bucket = 2131886176;
        public static int logout = 2131886189;
        public static int project_id = 2131886295;
    }

    public static final class color {
        private color() {}
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099760;
        public static int white = 2131100436;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_SmartAttendance = 2131951736;
        public static int Theme_SmartAttendance = 2131952243;
    }

    public static final class menu {
        private menu() {}
        public static int menu_main = 2131623936;
    }
}
