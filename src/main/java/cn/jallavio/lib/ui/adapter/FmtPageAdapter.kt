package cn.jallavio.lib.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Only the page on screen is resumed; the other pages stay at STARTED.
 */
class FmtPageAdapter(fm: FragmentManager, fragments: List<Fragment>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private lateinit var fmtList: List<Fragment>

    init {
        setFragments(fragments)
    }

    /**
     * The list is kept as given. notifyDataSetChanged() makes the pager read the count and pages
     * again; getItemPosition and getItemId let it drop pages that left the list and show new ones.
     */
    fun setFragments(fragments: List<Fragment>) {
        fmtList = fragments
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        return fmtList[position]
    }

    override fun getCount(): Int {
        return fmtList.size
    }

    override fun getItemPosition(`object`: Any): Int {
        val position = fmtList.indexOf(`object`)
        return if (position < 0) POSITION_NONE else position
    }

    // The page's fragment is found again by a tag made from this id, so it follows the fragment,
    // not its position.
    override fun getItemId(position: Int): Long {
        return fmtList[position].hashCode().toLong()
    }
}
