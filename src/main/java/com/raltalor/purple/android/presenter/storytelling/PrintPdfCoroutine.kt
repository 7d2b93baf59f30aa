/*
 * Prints a file from an IssuePagerFragment through the Android print service. It reads the url
 * ref's current element and resolves it to a file path on the IO dispatcher. It then wraps that
 * file in a FilePrintAdapter and hands it to PrintManager under printJobName with default print
 * attributes.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.print.PrintAttributes
import android.print.PrintManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Send the printer job to the SystemService
 *
 * @param url resolved to the file that is printed
 */
internal suspend fun IssuePagerFragment.printPdfCoroutine(
    url: Ref.ObjectRef<String>
) {
    val currentActivity: FragmentActivity = requireActivity()
    // If the PrintManager system service is unavailable, the function returns quietly without
    // resolving the file or printing anything.
    val printManager: PrintManager =
        ContextCompat.getSystemService(currentActivity, PrintManager::class.java) ?: return
    val file = withContext(Dispatchers.IO) {
        File(fileResolver.getFilePath(url.element))
    }
    val printAdapter = FilePrintAdapter(printJobName, file)
    val printAttributes = PrintAttributes.Builder().build()

    printManager.print(printJobName, printAdapter, printAttributes)
}
