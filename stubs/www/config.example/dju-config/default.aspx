|djust|interstitial_interval`90`video_gift`1`mediation`waterfall|djuen|
