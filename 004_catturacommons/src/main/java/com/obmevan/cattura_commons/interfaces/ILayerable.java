/*
 * Gives objects a settable layer index. Layer stores the index and clamps it to an optional
 * minimum and maximum, where -1 means that bound is unset.
 */
package com.obmevan.cattura_commons.interfaces;

public interface ILayerable {

	/**
	 * Sets the layer index
	 * 
	 * @param $layerIndex index to use for the layer
	 */
	public void setLayerIndex(int $layerIndex);
	
	public int getLayerIndex();
	
	public final class Layer implements ILayerable {
		
		private int _minLayerIndex = -1;
		private int _maxLayerIndex = -1;
		/**
		 * Starts at 0 even when the minimum is above 0, because the constructors do not clamp it.
		 */
		private int _layerIndex    =  0;
		
		// ===| CONSTRUCTORS |=====================================================================================================
		
		public Layer() {}
		
		public Layer(final int $minLayerIndex) {
			this._minLayerIndex = $minLayerIndex;
		}
		
		public Layer(final int $minLayerIndex, final int $maxLayerIndex) {
			this._minLayerIndex = $minLayerIndex;
			this._maxLayerIndex = $maxLayerIndex;
		}
		
		// ===| METHODS: PUBLIC |==================================================================================================
		
		@Override
		public final void setLayerIndex(final int $layerIndex) {
			// The minimum is checked first. With min 2 and max 5, setting 0 stores 2 and setting 9
			// stores 5. With the default -1 bounds, any value passes unchanged.
			if(this._minLayerIndex != -1 && $layerIndex < this._minLayerIndex)
				this._layerIndex = this._minLayerIndex;
			else if(this._maxLayerIndex != -1 && $layerIndex > this._maxLayerIndex)
				this._layerIndex = this._maxLayerIndex;
			else 
				this._layerIndex = $layerIndex;
		}
		
		@Override
		public final int getLayerIndex() {
			return this._layerIndex;
		}
		
	}
	
}
