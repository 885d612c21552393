/*
 * Shows a profile's log file in a list without keeping its text in memory. The list holds only
 * byte offsets and lengths, and each row rereads its bytes from the open RandomAccessFile when it
 * is bound. Scrolling, selection changes and resume load up to 300 lines at a time, either forward
 * from the last known line or backward from the first, all under lock so that loads, reads and
 * closing never interleave. The FileObserver is stopped during each load and restarted afterwards.
 * The date and time checkboxes trim a leading timestamp when rows bind.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import android.content.Intent
import android.os.Bundle
import android.os.FileObserver
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.FileInputStream
import java.io.RandomAccessFile

class LogFragment : Fragment(), TabHostFragment.SelectionListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var dateCheckBox: CheckBox
    private lateinit var timeCheckBox: CheckBox
    private lateinit var followCheckBox: CheckBox
    /**
     * Internal so LogCheckListener can rebind all rows after a preference changes.
     */
    internal lateinit var adapter: LogAdapter
    /**
     * Kept in file order, with the oldest loaded line at index 0, so new lines are appended and
     * older ones are inserted at the front.
     */
    private lateinit var lines: ArrayList<LogLine>
    @JvmField
    var fileSource: VpnProfile? = null
    /**
     * Opened by the first load and closed and reset to null by closeAndClear.
     */
    private var logFile: RandomAccessFile? = null
    private val lock = Any()

    /**
     * Lazy, so the fragment must have a context the first time any method touches it.
     */
    private val mFileObserver: FileObserver by lazy {
        DirectoryObserver(
            this,
            290,
            AppUtils.getLogDir(context!!).absolutePath,
            290
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        setHasOptionsMenu(true)
        val rootView = inflater.inflate(R.layout.frag_log, container, false)
        dateCheckBox = rootView.findViewById<CheckBox>(R.id.cb_show_date)!!
        timeCheckBox = rootView.findViewById<CheckBox>(R.id.cb_show_time)!!
        followCheckBox = rootView.findViewById<CheckBox>(R.id.cb_follow_log)!!
        recyclerView = rootView.findViewById<RecyclerView>(R.id.log_rv)!!
        lines = arrayListOf()
        adapter = LogAdapter()
        adapter.setItems(lines)
        val layout = LinearLayoutManager(activity)
        recyclerView.layoutManager = layout
        recyclerView.adapter = adapter

        // Scrolling up near the top (first visible row at most 5) pulls 300 older lines and turns
        // follow off. Otherwise, reaching the last 5 rows pulls 300 newer lines.
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    when {
                        dy < 0 -> {
                            if (layout.findFirstVisibleItemPosition() <= 5) {
                                loadOlderLines(300)
                            }
                            followCheckBox.isChecked = false
                        }
                        layout.findLastVisibleItemPosition() >= lines.size - 5 -> {
                            loadNewLines(300)
                        }
                    }
                }
            }
        )

        // The saved values are set before the listeners are attached, so restoring them does not
        // write the preferences back.
        dateCheckBox.isChecked = AppUtils.getPreferences(context!!).getBoolean("show_log_date", false)
        dateCheckBox.setOnCheckedChangeListener(LogCheckListener(0, this))
        timeCheckBox.isChecked = AppUtils.getPreferences(context!!).getBoolean("show_log_time", false)
        timeCheckBox.setOnCheckedChangeListener(LogCheckListener(1, this))
        // Attached before the box is checked; checking it then reaches kind 2, which does nothing
        // while the list is empty.
        followCheckBox.setOnCheckedChangeListener(LogCheckListener(2, this))
        followCheckBox.isChecked = true
        return rootView
    }

    /**
     * Appends lines read forward from just after the last known line until end of file or maxLines
     * is reached. Any I/O error silently ends the read, keeping what was parsed.
     */
    fun loadNewLines(maxLines: Int) {
        synchronized(lock) {
            mFileObserver.stopWatching()
            var linesAdded = 0
            try {
                if (logFile == null && fileSource != null) {
                    logFile = RandomAccessFile(fileSource!!.getLogFile(context!!), "r")
                }
                val file = logFile!!
                // start+length+1 skips the newline. For lines (0,2) and (3,2) from "ab\ncd\n",
                // reading resumes at offset 6.
                when {
                    lines.isEmpty() -> file.seek(0)
                    else -> file.seek((lines[lines.size - 1]).run { start + length + 1 }.toLong())
                }
                var start = file.filePointer
                var len = 0
                while (true) {
                    val chr = file.read()
                    if (chr == -1) {
                        break
                    }
                    when {
                        chr.toChar() == '\n' -> {
                            // A final line with no newline yet is not added. The next call rescans
                            // it from the same offset once more bytes arrive.
                            lines.add(LogLine(start, len.toShort()))
                            start = file.filePointer
                            ++linesAdded
                            if (linesAdded >= maxLines) {
                                break
                            }
                            len = 0
                        }
                        else -> ++len
                    }
                }
            } catch (e: Exception) {
            }
            notifyLinesChanged(linesAdded)
        }
    }

    /**
     * Prepends lines found by scanning backward from just before the first known line. In
     * "ab\ncd\n", an empty list adds (3,2) at the newline at offset 2, then (0,2) from the
     * leftover bytes.
     */
    private fun loadOlderLines(maxLines: Int) {
        synchronized(lock) {
            mFileObserver.stopWatching()
            var linesAdded = 0
            try {
                if (logFile == null && fileSource != null) {
                    logFile = RandomAccessFile(fileSource!!.getLogFile(context!!), "r")
                }
                val file = logFile!!
                // An empty list starts before the last byte, so a trailing newline is not taken as
                // an empty line. When lines[0] starts at 0, seeking to -1 throws and nothing is
                // added.
                when {
                    lines.isEmpty() -> file.seek(file.length() - 1)
                    else -> file.seek(lines[0].start - 1L)
                }
                var len = 0
                // Walk backwards one byte at a time, recording a line at each newline found.
                while (file.filePointer > 0) {
                    // read() advances the pointer, so seeking back after it leaves the pointer on
                    // the byte just read, ready for the next step backward.
                    file.seek(file.filePointer - 1)
                    val chr = file.read()
                    file.seek(file.filePointer - 1)
                    if (chr.toChar() == '\n') {
                        // The newline sits at the current pointer, so the line it ends begins one
                        // byte later.
                        lines.add(0, LogLine(file.filePointer + 1, len.toShort()))
                        ++linesAdded
                        len = 0
                        if (linesAdded >= maxLines) {
                            break
                        }
                    } else {
                        ++len
                    }
                }
                when {
                    // Bytes counted after reaching offset 0 form the file's first line, which has
                    // no newline before it.
                    len > 0 -> {
                        lines.add(0, LogLine(0L, len.toShort()))
                        ++linesAdded
                    }
                }
            } catch (e: Exception) {
            }
            notifyLinesChanged(linesAdded)
        }
    }

    /**
     * The refresh is posted to the RecyclerView's thread and skipped when nothing was added.
     * Watching restarts in both cases, which both loads rely on.
     */
    private fun notifyLinesChanged(linesAdded: Int) {
        when {
            linesAdded > 0 -> recyclerView.post {
                adapter.notifyDataSetChanged()
                when {
                    followCheckBox.isChecked -> scrollToBottom()
                }
            }
        }
        mFileObserver.startWatching()
    }

    override fun onPause() {
        super.onPause()
        mFileObserver.stopWatching()
    }

    /**
     * While following, reopening drops the cached offsets and reloads the newest 300 lines, so
     * text written while paused shows up.
     */
    override fun onResume() {
        super.onResume()
        when {
            followCheckBox.isChecked -> {
                closeAndClear()
                when {
                    fileSource != null -> {
                        loadOlderLines(300)
                        scrollToBottom()
                    }
                }
            }
        }
        mFileObserver.startWatching()
    }

    override fun onStart() {
        super.onStart()
        mFileObserver.startWatching()
    }

    /**
     * Closes the file and empties the list, so onResume or setSelection must reload.
     */
    override fun onStop() {
        super.onStop()
        mFileObserver.stopWatching()
        closeAndClear()
    }

    private var viewCache: HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    /**
     * The share menu appears only while a profile is selected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        when {
            fileSource != null -> inflater.inflate(R.menu.frag_log, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_share_log -> {
                val logShare = AppChooserDialog.create(
                    getString(R.string.share_log),
                    "text/plain",
                    LogExportCallback(this)
                )
                logShare.show(fragmentManager!!, "SDF")
                true
            }
            else -> false
        }
    }

    /**
     * Seeks to the line's offset and reads its bytes into a String with the default charset. Any
     * failure, such as a closed file, yields an empty string.
     */
    private fun readLine(line: LogLine): String {
        synchronized(lock) {
            return try {
                logFile!!.run {
                    seek(line.start.toLong())
                    val command = ByteArray(line.length)
                    read(command)
                    return@run String(command)
                }
            } catch (e: Exception) {
                String()
            }
        }
    }


    /**
     * Lines and rows are cleared only when a file was open, and watching resumes afterwards in
     * either case.
     */
    fun closeAndClear() {
        synchronized(lock) {
            mFileObserver.stopWatching()
            if (logFile != null) {
                try {
                    logFile!!.close()
                } catch (e: Exception) {
                }
                logFile = null
                lines.clear()
                recyclerView.post {
                    adapter.notifyDataSetChanged()
                }
            }
            mFileObserver.startWatching()
        }
    }

    internal fun scrollToBottom() {
        when {
            lines.isNotEmpty() -> recyclerView.scrollToPosition(lines.size - 1)
        }
    }

    /**
     * Request code 1 carries the destination URI chosen for export. A copy failure is shown as an
     * error dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == Activity.RESULT_OK -> when (requestCode) {
                1 -> try {
                    copyLogTo(data?.data)
                } catch (e: Exception) {
                    DialogUtils.showError(this, getString(R.string.export_log), e.            toString())
                }
            }
        }
    }

    /**
     * Copies the raw log file in 1024-byte chunks until read reports no more data, closing both
     * streams.
     */
    private fun copyLogTo(uri: Uri?) {
        val logFile = fileSource!!.getLogFile(context!!)
        FileInputStream(logFile).use { it ->
            context!!.contentResolver.openOutputStream(uri!!)!!.use { dst ->
                val buffer = ByteArray(1024)
                while (true) {
                    val read = it.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    dst.write(buffer, 0, read)
                }
            }
        }
    }

    /**
     * A null selection stops watching. A different profile resets the view and loads its newest
     * 300 lines, while the same profile only appends new lines.
     */
    override fun setSelection(selection: VpnProfile?) {
        when {
            selection == null -> mFileObserver.stopWatching()
        }
        when {
            fileSource != selection -> {
                fileSource = selection
                closeAndClear()
                loadOlderLines(300)
                scrollToBottom()
            }
            else -> loadNewLines(300)
        }
    }

    /**
     * Byte offset and byte length of one line, excluding its newline.
     */
    class LogLine constructor(
        startLine: Long,
        lineLength: Short
    ) {
        var start: Int = startLine.toInt()
        var length: Int = lineLength.toInt()
    }

    internal inner class LogAdapter: SelectionAdapter<LogLine>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_log, parent, false)
            return LogViewHolder(view)
        }

        internal inner class LogViewHolder(itemView: View): SelectionHolder(itemView) {
            val textView: TextView = itemView.findViewById<TextView>(R.id.log_line_tv)!!

            /**
             * For a line laid out as 10 date characters, a space, 8 time characters, a space and
             * the text, time-only drops offsets 0 to 10. Date-only keeps offsets 0 to 9 and
             * resumes at the space at offset 19. With neither, the text starts at offset 20.
             */
            override fun bindView() {
                val line = this@LogFragment.readLine(item)
                val dateRegex = "^\\d{4}-.*"
                // Lines starting with a date carry a date and time prefix; hide the parts not selected.
                when {
                    // The pattern matches lines that start with four digits and a dash. Other
                    // lines, and all lines when both boxes are checked, are shown unchanged.
                    line.matches(dateRegex.toRegex()) -> when {
                        !dateCheckBox.isChecked || !timeCheckBox.isChecked -> when {
                            timeCheckBox.isChecked -> textView.text = line.substring(minOf(11, line.length))
                            dateCheckBox.isChecked -> {
                                val datePart = line.take(10)
                                textView.text = datePart + line.substring(minOf(19, line.length))
                            }
                            else -> when {
                                line.length > 20 -> textView.text = line.substring(20)
                                else -> textView.text = ""
                            }
                        }
                        else -> textView.text = line
                    }
                    else -> textView.text = line
                }
            }
        }
    }
}
