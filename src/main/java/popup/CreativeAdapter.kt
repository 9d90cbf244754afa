package popup

import adrop.support.ImageHelper
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Pages over a virtual range of Int.MAX_VALUE positions; each page shows the creative at
 * position % size, so the carousel runs on in both directions.
 */
internal class CreativeAdapter(
    private val creatives: List<PopupCreative>,
    private val clickListener: CreativeClickListener
) : RecyclerView.Adapter<CreativeAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val creative = creatives[position % creatives.size]
        ImageHelper.loadInto(holder.imageView, creative.imageUrl)
        holder.imageView.setOnClickListener { clickListener.onClick(creative) }
    }

    override fun getItemCount() = Int.MAX_VALUE
}
