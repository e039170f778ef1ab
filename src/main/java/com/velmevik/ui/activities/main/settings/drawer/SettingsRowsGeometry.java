package com.velmevik.ui.activities.main.settings.drawer;

import java.util.List;

/**
 * Геометрия стопки строк выезжающей панели, без зависимостей от Android.
 */
public final class SettingsRowsGeometry {

	private SettingsRowsGeometry() {
	}

	/**
	 * Отступ строки сверху, пикселями: у первой нуль, перед началом группы
	 * «groupGap», иначе «gap».
	 *
	 * @param builtRows строк собрано до этой
	 */
	public static int topMargin(int builtRows, boolean startsGroup, int gap, int groupGap) {
		// The first row gets no margin even when it starts a group.
		return builtRows == 0 ? 0 : (startsGroup ? groupGap : gap);
	}

	/**
	 * Считает верх каждой строки: первая встаёт на firstTop, каждая
	 * следующая ниже на высоту строки и свой отступ.
	 *
	 * @param firstTop отступ первой строки от края панели, пикселями
	 * @return отступ сверху каждой строки, пикселями
	 */
	public static int[] tops(List<SettingsCatalog.Row> rows, int firstTop,
			int rowHeight, int gap, int groupGap) {
		// An empty list yields an empty array.
		final int[] tops = new int[rows.size()];
		int top = firstTop;
		for (int i = 0; i < rows.size(); i++) {
			final SettingsCatalog.Row row = rows.get(i);
			// Any header row throws, including the first, so headers must be laid out elsewhere.
			if (row.header) {
				// Высота подписи-рубрики зависит от текста, здесь её не посчитать.
				throw new IllegalArgumentException(
						"подпись-рубрика меряется по тексту, не здесь");
			}
			if (i > 0) {
				// Example: firstTop 10, rowHeight 40, gap 4, groupGap 16 with the second row
				// starting a group gives tops 10, 66, 110.
				top += topMargin(i, row.startsGroup, gap, groupGap) + rowHeight;
			}
			tops[i] = top;
		}
		return tops;
	}
}
