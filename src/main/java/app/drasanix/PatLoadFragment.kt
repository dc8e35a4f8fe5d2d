/*
 * Lets the user pick any document through the system picker, tries to parse it as a pattern file
 * and, on success, opens the pattern detail screen with the parsed id while finishing the host
 * activity. On failure it either shows an error panel with a button to email the file or a
 * wrong-format snackbar. The picker's click listener is removed when the picker opens and restored
 * in onActivityResult, so only one picker request is pending at a time.
 */
package app.drasanix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.zalnerio.easycrossapp.R
import com.zalnerio.easycrossapp.pat.ImportPatActivity
import com.zalnerio.easycrossapp.pattern.PatternDetailActivity
import app.calc.FlossUtils
import java.io.File

class PatLoadFragment : Fragment(), View.OnClickListener, ImportPatActivity.Listener {

    /**
     * Last URI returned by the picker, starting as Uri.EMPTY; it is written to the saved state as
     * a string under "url".
     */
    private var pickedUri: Uri = Uri.EMPTY

    private fun handleSelectedUri(uri: Uri) {
        // A constructor exception shows the error panel, leaves parser null and still falls
        // through to the extension check below.
        val parser = try {
            PatFileParser(context, uri)
        } catch (e: Exception) {
            showParsingError(uri)
            null
        }
        if (parser != null && parser.isValid) {
            val patternId = parser.patternId()
            // A null or zero id counts as a parse failure, so the detail screen only ever receives
            // a nonzero id.
            if (patternId === null || patternId == 0) {
                showParsingError(uri)
            } else {
                val intent = Intent(
                    context?.applicationContext,
                    PatternDetailActivity::class.java
                )
                intent.putExtra("pattern_type", "pat_pattern")
                intent.putExtra("id", patternId)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The host activity is finished before the detail screen starts, so this screen is
                // not left beneath it.
                activity?.finish()
                startActivity(intent)
            }
            return
        }
        // Unreadable or invalid file: the extension decides which message is shown
        val fileName = uri.lastPathSegment ?: ""
        // For example, "Sample.PAT" gives "pat" and the error panel, while "photo.jpg" or a
        // segment with no dot gives the wrong-format snackbar.
        val extension = File(fileName).extension.lowercase()
        if (extension == "pat") {
            showParsingError(uri)
        } else {
            Snackbar.make(requireView(), R.string.pat_wrong_format, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Always true.
     */
    override fun shouldHandleBack(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_load_pat_file,
            container, false
        )
        rootView.findViewById<FrameLayout>(R.id.loadFileLayout)
            .setOnClickListener(this)
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", pickedUri.toString())
    }

    override fun onResume() {
        super.onResume()
        FlossUtils.hideKeyboard(activity)
    }

    override fun onClick(view: View?) {
        if (view?.id == requireView().findViewById<FrameLayout>(R.id.loadFileLayout).id) {
            // Clearing the listener stops further taps from opening a second picker until a result
            // arrives.
            requireView().findViewById<FrameLayout>(R.id.loadFileLayout)
                .setOnClickListener(null)
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Any type is accepted here; the format is judged afterwards by the parser and the
            // extension.
            intent.type = "*/*"
            startActivityForResult(intent, READ_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The click listener is cleared when the picker opens, so any answer, a cancel or a file
        // that fails, lets the user choose another file.
        if (requestCode == READ_REQUEST_CODE) requireView().findViewById<FrameLayout>(R.id.loadFileLayout)
            .setOnClickListener(this)
        // Cancelled results and a null intent end here without parsing; a missing data URI becomes
        // Uri.EMPTY and is still passed on.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri: Uri = data.data ?: Uri.EMPTY
                pickedUri = uri
                handleSelectedUri(uri)
            }
        }
    }

    private fun showParsingError(uri: Uri) {
        val errorMessageTextView = requireView().findViewById<TextView>(
            R.id.attentionTextView)
        errorMessageTextView.text = resources.getString(R.string.pat_parsing_error)
        val sendEmailButton = requireView().findViewById<MaterialButton>(
            R.id.sendPatEmailButton)
        sendEmailButton.visibility = View.VISIBLE
        // Each call rebinds the button to the latest failing URI.
        sendEmailButton.setOnClickListener { sendEmail(uri) }
    }

    private fun sendEmail(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The file is attached as a stream to an email-type message.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
            putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.pat_email_theme))
            putExtra(Intent.EXTRA_STREAM, uri)
        }

        // Without this check, startActivity would throw ActivityNotFoundException when no app can
        // send the message.
        if (intent.resolveActivity(requireNotNull(context).packageManager) != null) {
            startActivity(Intent.createChooser(intent, resources.getString(R.string.send_email_via)))
        } else {
            Snackbar.make(
                requireView().findViewById(R.id.rootLayout),
                resources.getString(R.string.no_program_for_action), Snackbar.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the picker's answer.
         */
        private const val READ_REQUEST_CODE = 42
    }
}
