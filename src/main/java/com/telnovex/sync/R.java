package com.telnovex.sync;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int entries_behind = 2130771968;
        public static int entries_enter = 2130771969;
        public static int entries_exit = 2130771970;
        public static int main_return = 2130771971;

        private anim() {
        }
    }

    public static final class drawable {
        public static int ic_sync_tile = 2131099654;
        public static int quick_date = 2131099668;
        public static int quick_expand = 2131099669;
        public static int quick_more = 2131099670;
        public static int quick_note = 2131099671;
        public static int quick_send = 2131099672;
        public static int quick_task = 2131099673;
        public static int shortcut_memo = 2131099674;
        public static int shortcut_note = 2131099675;
        public static int shortcut_schedule = 2131099676;
        public static int shortcut_task = 2131099677;

        private drawable() {
        }
    }

    public static final class id {
        public static int transfer_cancel = 2131165258;
        public static int transfer_detail = 2131165259;
        public static int transfer_progress = 2131165260;
        public static int transfer_title = 2131165261;

        private id() {
        }
    }

    public static final class layout {
        public static int file_transfer_notification = 2131296257;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131361792;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_keepalive_desc = 2131427328;
        public static int all_entries_shortcut = 2131427329;
        public static int all_notes_shortcut = 2131427330;
        public static int all_tasks_shortcut = 2131427331;
        public static int app_name = 2131427333;
        public static int new_note_shortcut = 2131427341;
        public static int new_task_shortcut = 2131427342;
        public static int schedule_shortcut = 2131427343;

        private string() {
        }
    }

    public static final class style {
        public static int AppSubTheme = 2131492864;
        public static int AppTheme = 2131492865;
        public static int EntriesQuickBase = 2131492866;
        public static int EntriesQuickLight = 2131492867;
        public static int EntriesQuickTheme = 2131492868;
        public static int SyncDarkSubTheme = 2131492869;

        private style() {
        }
    }

    public static final class xml {
        public static int entry_shortcuts = 2131623936;
        public static int file_paths = 2131623937;

        private xml() {
        }
    }
}
