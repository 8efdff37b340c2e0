/*
 * The bottom-sheet dialog that shows one sheet (a ValueSeries). PageStackManager.showBottomSheet
 * builds it, sets its behaviour's snap states and listeners, and stores it as the sheet's dialog.
 */
package app.bridge

import android.content.Context

import com.google.android.material.bottomsheet.BottomSheetDialog

class SheetDialog(context: Context, val series: ValueSeries) : BottomSheetDialog(context)
