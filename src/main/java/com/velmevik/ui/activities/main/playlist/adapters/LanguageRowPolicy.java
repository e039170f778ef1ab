package com.velmevik.ui.activities.main.playlist.adapters;

import com.velmevik.main.lang.AnyPlayer2Languages;

import java.util.ArrayList;
import java.util.List;

/** Pure row presentation for audio-track and application-language choices. */
public final class LanguageRowPolicy {

    private LanguageRowPolicy() {}

    /** Formats one audio-track row and its check/selection states. */
    public static Presentation audioTrack(
            String language, int trackId, String info,
            boolean checked, boolean selected, boolean hasFlag) {
        // For example, language "eng", track 2 and info "AAC" give "#2: eng, AAC". A null or empty
        // language gives "#2: AAC".
        String title = language == null || language.isEmpty()
                ? "#" + trackId + ": " + info : "#" + trackId + ": " + language + ", " + info;
        // Without a flag bitmap the row shows the stub flag.
        return new Presentation(title, checked, selected, !hasFlag);
    }

    /** Builds application-language rows in the order of AnyPlayer2Languages.ALL. */
    public static List<Presentation> applicationLanguages(String currentCode) {
        List<Presentation> rows = new ArrayList<>();
        for (AnyPlayer2Languages.Lang language : AnyPlayer2Languages.ALL) {
            rows.add(new Presentation(
                    language.title, false, language.code.equals(currentCode), false));
        }
        return rows;
    }

    public static final class Presentation {
        public final String title;
        public final boolean checked;
        public final boolean selected;
        public final boolean showStubFlag;

        Presentation(String title, boolean checked, boolean selected, boolean showStubFlag) {
            this.title = title;
            this.checked = checked;
            this.selected = selected;
            this.showStubFlag = showStubFlag;
        }
    }
}
