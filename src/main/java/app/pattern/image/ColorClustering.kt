package app.pattern.image

import java.util.IdentityHashMap

/**
 * k-means clustering of L*a*b* colours. The first centre is the first colour and each next one
 * the colour farthest from the centres taken, so equal inputs give equal results.
 */
class ColorClustering {

    /**
     * This is the squared distance, which is enough for comparing and skips the square root.
     */
    private fun distance(x: DoubleArray, y: DoubleArray): Double =
        (x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2])

    /**
     * Returns -1 only when there are no centres.
     */
    private fun nearestCentre(lab: DoubleArray, centres: List<DoubleArray>): Int =
        centres.indices.minByOrNull { distance(lab, centres[it]) } ?: -1

    /**
     * Groups [labs] into [k] clusters.
     *
     * @return the [k] centres (an empty array for a cluster no colour fell into) and, keyed by
     * each array of [labs] itself, the index of its cluster.
     */
    fun cluster(labs: List<DoubleArray>, k: Int): Pair<List<DoubleArray>, Map<DoubleArray, Int>> {
        val centres = mutableListOf<DoubleArray>()
        while (centres.size < k && labs.isNotEmpty()) {
            // With no centres yet, every colour scores 0.0 and the first one wins. copyOf keeps
            // the later centre updates from changing the input arrays.
            centres.add(labs.maxByOrNull { lab -> centres.minOfOrNull { distance(lab, it) } ?: 0.0 }!!.copyOf())
        }
        var clusterOf = IntArray(labs.size) { -1 }
        for (iteration in 0 until MAX_ITERATIONS) {
            val assigned = IntArray(labs.size) { nearestCentre(labs[it], centres) }
            // Stops once no assignment changes. The first pass cannot match, because clusterOf
            // starts at -1, unless labs is empty.
            if (assigned.contentEquals(clusterOf)) break
            clusterOf = assigned
            centres.indices.forEach { c ->
                val members = labs.filterIndexed { i, _ -> clusterOf[i] == c }
                // A centre left without members keeps its previous value.
                if (members.isNotEmpty()) {
                    centres[c] = DoubleArray(3) { axis -> members.sumOf { it[axis] } / members.size }
                }
            }
        }
        // Keys go by identity, so equal arrays in labs remain separate keys.
        val clusterFor = IdentityHashMap<DoubleArray, Int>()
        labs.forEachIndexed { i, lab -> clusterFor[lab] = clusterOf[i] }
        // For example, two equal colours with k of 2 leave cluster 1 without members, so it gets
        // an empty array.
        val result = List(k) { c -> if (c in clusterOf) centres[c] else DoubleArray(0) }
        return Pair(result, clusterFor)
    }

    companion object {
        private const val MAX_ITERATIONS = 100
        val colorClusters = ColorClustering()
    }
}
