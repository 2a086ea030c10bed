/*
 * Shows a dialog listing related apps and opens the one the user taps. onCreateDialog inflates the
 * list layout and registers the fragment itself as the click listener for each of the seven rows.
 * onClick maps the tapped row's view id to a package name. It launches that app if the package
 * manager has a launch intent for it, and otherwise opens the app's store page through a market
 * URI.
 */
package com.tortavio.pdfcreator.ui.file_list

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.tortavio.pdfcreator.R

class OtherAppsDialogFragment : DialogFragment(), View.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Build the dialog and set up the button click handlers
        val builder = AlertDialog.Builder(requireActivity())

        builder.apply {
            setTitle(requireActivity().getString(R.string.other_apps))
            setCancelable(true)

            val inflater = requireActivity().layoutInflater

            val view = inflater.inflate(R.layout.dialog_other_apps, null)


            view.findViewById<LinearLayout>(R.id.pdfConverter).setOnClickListener(this@OtherAppsDialogFragment)
            view.findViewById<LinearLayout>(R.id.pdfManager).setOnClickListener(this@OtherAppsDialogFragment)
            view.findViewById<LinearLayout>(R.id.invoiceMaker).setOnClickListener(this@OtherAppsDialogFragment)
            view.findViewById<LinearLayout>(R.id.pdfReader).setOnClickListener(this@OtherAppsDialogFragment)
            view.findViewById<LinearLayout>(R.id.pdfExtractor).setOnClickListener(this@OtherAppsDialogFragment)
            view.findViewById<LinearLayout>(R.id.tasks).setOnClickListener(this@OtherAppsDialogFragment)
            view.findViewById<LinearLayout>(R.id.pdfForm).setOnClickListener(this@OtherAppsDialogFragment)

            setView(view)
        }

        return builder.create()
    }

    override fun onClick(v: View) {
        // Ids not listed here map to null, so a click from any other view does nothing.
        val packageName = when (v.id) {
            R.id.pdfConverter -> "com.tortavio.pdfcreatorin"
            R.id.pdfManager -> "com.tortavio.pdf_manager"
            R.id.invoiceMaker -> "com.tortavio.invoice"
            R.id.pdfReader -> "com.tortavio.pdfreader"
            R.id.pdfForm -> "com.tortavio.formcreator"
            R.id.pdfExtractor -> "com.tortavio.pdfextractor"
            R.id.tasks -> "com.tortavio.tasks"
            else -> null
        }

        packageName?.let {
            // try to open my app if installed or go to google play store
            val launchIntent =  activity?.packageManager?.getLaunchIntentForPackage(it)
            if (launchIntent != null) {
                startActivity(launchIntent)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (anfe: Exception) {
                    Toast.makeText(activity,R.string.no_play_store, Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    companion object {
        const val FRAGMENT_TAG = "OtherAppsDialogFragment"

        /**
         * Creates a fresh fragment on each call, with no arguments bundle.
         */
        fun getInstance() : OtherAppsDialogFragment {
            return OtherAppsDialogFragment()
        }
    }



}
