/*
 * Builds a timeline control panel inside a given LinearLayout and uses it to edit the keyframed
 * animations held by SceneRenderer. A mode flag decides whether the controls act on the renderer's
 * current model animation or on its single camera animation. Helper getters and setters send every
 * read and write to whichever animation is active. Buttons create and delete animations, capture
 * keyframes from the live model transform or camera state, and play, pause, stop or loop; one
 * slider scrubs time and another rescales duration. Playback moves only when update(dt) is called,
 * which advances playing animations, applies them, and syncs the panel unless a drag is in
 * progress.
 */
package com.yourname.effectnode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds no animation data of its own: every value it shows or changes lives in the renderer's
 * currentAnimation, cameraAnimation, animations, modelAnimations and models fields.
 */
public class AnimationTimeline {

    private Context context;
    private SceneRenderer renderer;
    private TextView tvAnimName, tvTime, tvDuration, tvMode;
    private Button btnPlay, btnStop, btnLoop, btnAddKeyframe;
    private Button btnModeModel, btnModeCamera;
    private SeekBar timeSeekBar, durationSeekBar;
    private LinearLayout container;
    /**
     * Created in buildUI, which the constructor runs, so it is non-null for any method called
     * after construction.
     */
    private KeyframeMarkerView markerView;

    /**
     * Set from the first user-driven time change until the finger lifts; while it is true,
     * update() and updateSeekBar leave the thumb and labels alone so the per-frame sync does not
     * pull the thumb away from the finger.
     */
    private boolean isDragging = false;
    /**
     * The helpers below and most buttons read this flag to choose between
     * renderer.currentAnimation and renderer.cameraAnimation.
     */
    private boolean isCameraMode = false; // false = Model Mode, true = Camera Mode
    /**
     * Reused buffer: updateMarkers clears and refills it and hands this same list object to
     * markerView, so the view always draws the latest fill.
     */
    private List<Float> allKeyTimes = new ArrayList<>();

    public AnimationTimeline(Context context, SceneRenderer renderer, LinearLayout parent) {
        this.context = context;
        this.renderer = renderer;
        this.container = parent;
        // Runs after context and container are assigned, because buildUI creates every view with
        // context and rebuilds the container.
        buildUI();
    }

    private void buildUI() {
        // Clears views already in the parent so the panel replaces them instead of being appended
        // after them.
        container.removeAllViews();
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(12));

        // ===== HEADER: Animation name + Create/Delete =====
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        tvAnimName = new TextView(context);
        tvAnimName.setText("🎬 None");
        tvAnimName.setTextColor(0xFFFFD700);
        tvAnimName.setTextSize(12);
        header.addView(tvAnimName);

        View spacer = new View(context);
        // Zero width with weight 1 makes the spacer absorb the spare width, pushing the New and
        // Delete buttons to the right edge.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(spacer);

        Button btnNew = createBtn("+ New");
        // createAnimation picks model or camera creation from the current mode.
        btnNew.setOnClickListener(v -> createAnimation());
        header.addView(btnNew);

        Button btnDel = createBtn("Delete");
        btnDel.setOnClickListener(v -> deleteAnimation());
        header.addView(btnDel);

        container.addView(header);

        // ===== CONTROL ROW: Play/PlayAll/StopAll/Loop/AddKeyframe =====
        LinearLayout controlRow = new LinearLayout(context);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(Gravity.CENTER);

        btnPlay = createBtn("▶ Play");
        // Initial listener only; play, pause, stopAll and playAll replace it, so this one button
        // alternates between starting and pausing.
        btnPlay.setOnClickListener(v -> play());
        controlRow.addView(btnPlay);

        Button btnPlayAll = createBtn("▶▶ All");
        btnPlayAll.setOnClickListener(v -> playAll());
        controlRow.addView(btnPlayAll);

        btnStop = createBtn("■ Stop All");
        btnStop.setOnClickListener(v -> stopAll());
        controlRow.addView(btnStop);

        btnLoop = createBtn("🔁 Loop");
        btnLoop.setOnClickListener(v -> toggleLoop());
        controlRow.addView(btnLoop);

        btnAddKeyframe = new Button(context);
        btnAddKeyframe.setText("+ KEYFRAME");
        btnAddKeyframe.setTextSize(12);
        btnAddKeyframe.setBackgroundColor(0xAA4CAF50);
        btnAddKeyframe.setTextColor(0xFFFFFFFF);
        btnAddKeyframe.setPadding(dpToPx(16), dpToPx(6), dpToPx(16), dpToPx(6));
        btnAddKeyframe.setOnClickListener(v -> addKeyframe());
        controlRow.addView(btnAddKeyframe);

        container.addView(controlRow);

        // ===== MODE SELECTOR ROW =====
        LinearLayout modeRow = new LinearLayout(context);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER);
        modeRow.setPadding(0, dpToPx(8), 0, dpToPx(8));

        TextView modeLabel = new TextView(context);
        modeLabel.setText("🎯 Mode:");
        modeLabel.setTextColor(0xFFAAAAAA);
        modeLabel.setTextSize(11);
        modeRow.addView(modeLabel);

        btnModeModel = createBtn("📦 Model");
        btnModeModel.setBackgroundColor(0xAA2196F3);
        btnModeModel.setOnClickListener(v -> setMode(false));
        modeRow.addView(btnModeModel);

        btnModeCamera = createBtn("🎥 Camera");
        btnModeCamera.setBackgroundColor(0x33000000);
        btnModeCamera.setOnClickListener(v -> setMode(true));
        modeRow.addView(btnModeCamera);

        tvMode = new TextView(context);
        tvMode.setText(" → Đang animate Model");
        tvMode.setTextColor(0xFF88FF88);
        tvMode.setTextSize(10);
        modeRow.addView(tvMode);

        container.addView(modeRow);

        // ===== DURATION ROW =====
        LinearLayout durationRow = new LinearLayout(context);
        durationRow.setOrientation(LinearLayout.HORIZONTAL);
        durationRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView durationText = new TextView(context);
        durationText.setText("⏱ Duration:");
        durationText.setTextColor(0xFFAAAAAA);
        durationText.setTextSize(10);
        durationRow.addView(durationText);

        durationSeekBar = new SeekBar(context);
        // Progress 0..2980 maps through p / 10 + 2 to durations of 2.0 to 300.0 seconds in 0.1 s
        // steps; progress 80 gives 10.0 s.
        durationSeekBar.setMax(2980);
        durationSeekBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // The fromUser check ignores setProgress calls made by updateDurationSlider, so a
                // refresh never writes a duration back into the animation.
                if (fromUser && getCurrentAnimation() != null) {
                    float newDuration = p / 10.0f + 2.0f;
                    float oldDuration = getCurrentDuration();
                    float oldTime = getCurrentTime();
                    setCurrentDuration(newDuration);
                    // Keeps the playhead at the same fraction of the animation: 3 s of an old 10 s
                    // becomes 6 s of a new 20 s. A non-positive old duration skips the rescale so
                    // it is never divided by.
                    if (oldDuration > 0) {
                        setCurrentTime(oldTime / oldDuration * newDuration);
                    }
                    // Re-applies at the rescaled time so the target's pose matches the moved
                    // playhead, then syncs the labels, thumb and markers.
                    applyCurrentAnimationToTarget();
                    updateTimeDisplay();
                    updateSeekBar();
                    updateMarkers();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        durationRow.addView(durationSeekBar);
        container.addView(durationRow);

        // ===== TIME SLIDER =====
        LinearLayout seekRow = new LinearLayout(context);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);

        tvTime = new TextView(context);
        tvTime.setText("0.00s");
        tvTime.setTextColor(0xFFFFFFFF);
        tvTime.setTextSize(10);
        tvTime.setMinWidth(dpToPx(45));
        seekRow.addView(tvTime);

        timeSeekBar = new SeekBar(context);
        // The time slider has 1000 steps across whatever the current duration is.
        timeSeekBar.setMax(1000);
        timeSeekBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser && getCurrentAnimation() != null) {
                    isDragging = true;
                    // Converts the thumb fraction to seconds: progress 250 with a 10 s duration
                    // gives 2.5 s.
                    float time = p / 1000.0f * getCurrentDuration();
                    setCurrentTime(time);
                    applyCurrentAnimationToTarget();
                    // Only the time label is rewritten here; the seek bar already sits at p and
                    // must not be set again from inside its own listener.
                    tvTime.setText(String.format(Locale.US, "%.2fs", time));
                    if (markerView != null) markerView.invalidate();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // Clearing the flag lets update() resume syncing the thumb and labels on the next
                // frame.
                isDragging = false;
            }
        });
        seekRow.addView(timeSeekBar);

        tvDuration = new TextView(context);
        tvDuration.setText("/ 10.00s");
        tvDuration.setTextColor(0xFFFFFFFF);
        tvDuration.setTextSize(10);
        tvDuration.setMinWidth(dpToPx(45));
        seekRow.addView(tvDuration);

        container.addView(seekRow);

        // ===== KEYFRAME MARKERS TIMELINE =====
        markerView = new KeyframeMarkerView(context);
        markerView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50)));
        container.addView(markerView);

        // ===== HELPER GUIDE =====
        TextView guide = new TextView(context);
        guide.setText("💡 Cách dùng:\n" +
            "1. Chọn Mode (Model/Camera)\n" +
            "2. Kéo timeline → " +
            "3. Dùng GIZMO hoặc VUỐT CAMERA → " +
            "4. Bấm +KEYFRAME");
        guide.setTextColor(0xFFAAAAAA);
        guide.setTextSize(10);
        guide.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(4));
        container.addView(guide);
    }

    // ==================== HELPER METHODS ====================

    private AnimationData getCurrentModelAnimation() {
        return renderer.currentAnimation;
    }

    private CameraAnimationData getCurrentCameraAnimation() {
        return renderer.cameraAnimation;
    }

    /**
     * Returns Object because the model and camera animation types are handled separately; callers
     * branch with instanceof, and null means the active mode has no animation.
     */
    private Object getCurrentAnimation() {
        return isCameraMode ? renderer.cameraAnimation : renderer.currentAnimation;
    }

    private float getCurrentDuration() {
        if (isCameraMode) {
            // With no animation the panel reports 10 s and 0 s, the same defaults new animations
            // and the marker view start with.
            return renderer.cameraAnimation != null ? renderer.cameraAnimation.duration : 10f;
        } else {
            return renderer.currentAnimation != null ? renderer.currentAnimation.duration : 10f;
        }
    }

    private float getCurrentTime() {
        if (isCameraMode) {
            return renderer.cameraAnimation != null ? renderer.cameraAnimation.currentTime : 0f;
        } else {
            return renderer.currentAnimation != null ? renderer.currentAnimation.currentTime : 0f;
        }
    }

    private void setCurrentTime(float time) {
        if (isCameraMode) {
            // Both setters do nothing when the active mode has no animation.
            if (renderer.cameraAnimation != null) renderer.cameraAnimation.currentTime = time;
        } else {
            if (renderer.currentAnimation != null) renderer.currentAnimation.currentTime = time;
        }
    }

    private void setCurrentDuration(float duration) {
        if (isCameraMode) {
            if (renderer.cameraAnimation != null) renderer.cameraAnimation.duration = duration;
        } else {
            if (renderer.currentAnimation != null) renderer.currentAnimation.duration = duration;
        }
    }

    private void applyCurrentAnimationToTarget() {
        if (isCameraMode) {
            if (renderer.cameraAnimation != null) {
                // Camera mode applies straight to the renderer; model mode also needs a selected
                // model to write the pose into.
                renderer.cameraAnimation.applyToCamera(renderer);
            }
        } else {
            if (renderer.currentAnimation != null && renderer.getCurrentModel() != null) {
                renderer.currentAnimation.applyToModel(renderer.getCurrentModel());
            }
        }
    }

    // ==================== MODE SWITCHING ====================

    private void setMode(boolean cameraMode) {
        // The flag is flipped first because refresh() and every helper read it to decide which
        // animation to show.
        isCameraMode = cameraMode;

        if (cameraMode) {
            btnModeModel.setBackgroundColor(0x33000000);
            btnModeCamera.setBackgroundColor(0xAAFF9800);
            tvMode.setText(" → Đang animate Camera");
            tvMode.setTextColor(0xFF88FF88);
            tvAnimName.setText(renderer.cameraAnimation != null ?
                "🎥 " + renderer.cameraAnimation.name : "🎥 Camera (None)");
        } else {
            btnModeModel.setBackgroundColor(0xAA2196F3);
            btnModeCamera.setBackgroundColor(0x33000000);
            tvMode.setText(" → Đang animate Model");
            tvMode.setTextColor(0xFF88FF88);
            tvAnimName.setText(renderer.currentAnimation != null ?
                "🎬 " + renderer.currentAnimation.name : "🎬 None");
        }
        // Reloads the duration slider, time labels, seek bar, markers and loop button from the
        // newly active animation.
        refresh();
    }

    // ==================== KEYFRAME TẠO ====================

    private void addKeyframe() {
        if (isCameraMode) {
            addCameraKeyframe();
        } else {
            addModelKeyframe();
        }
    }

    private void addModelKeyframe() {
        // A model keyframe needs both an animation and a selected model; either one missing shows
        // a toast and records nothing.
        if (renderer.currentAnimation == null) {
            Toast.makeText(context, "Tạo animation trước! Bấm +New", Toast.LENGTH_SHORT).show();
            return;
        }

        Model3D model = renderer.getCurrentModel();
        if (model == null) {
            Toast.makeText(context, "Chọn model trước!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Keys are stamped at the current playhead, so scrubbing first and then pressing +KEYFRAME
        // records the pose at that moment.
        float time = renderer.currentAnimation.currentTime;

        // One key per channel for nine channels, position, rotation and scale on each axis; how a
        // key at an existing time is handled is up to AnimationData.addKeyframe.
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.posXKeys, time, model.posX);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.posYKeys, time, model.posY);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.posZKeys, time, model.posZ);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.rotXKeys, time, model.rotX);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.rotYKeys, time, model.rotY);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.rotZKeys, time, model.rotZ);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.scaleXKeys, time, model.scaleX);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.scaleYKeys, time, model.scaleY);
        renderer.currentAnimation.addKeyframe(renderer.currentAnimation.scaleZKeys, time, model.scaleZ);

        updateMarkers();
        Toast.makeText(context, "✅ Model keyframe at " + String.format("%.2f", time) + "s", Toast.LENGTH_SHORT).show();
    }

    private void addCameraKeyframe() {
        if (renderer.cameraAnimation == null) {
            // Unlike the model path, the camera path creates an animation on demand, so
            // renderer.cameraAnimation is non-null for the lines below.
            createCameraAnimation();
        }

        float time = renderer.cameraAnimation.currentTime;

        // Six camera channels are captured from the renderer's live camera fields: distance, two
        // rotations and the three target coordinates.
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.distanceKeys, time, renderer.cameraDistance);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.rotXKeys, time, renderer.cameraRotX);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.rotYKeys, time, renderer.cameraRotY);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.targetXKeys, time, renderer.cameraTargetX);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.targetYKeys, time, renderer.cameraTargetY);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.targetZKeys, time, renderer.cameraTargetZ);

        updateMarkers();
        Toast.makeText(context, "✅ Camera keyframe at " + String.format("%.2f", time) + "s", Toast.LENGTH_SHORT).show();
    }

    private void createAnimation() {
        if (isCameraMode) {
            createCameraAnimation();
        } else {
            createModelAnimation();
        }
    }

    private void createModelAnimation() {
        if (renderer.getCurrentModel() == null) {
            Toast.makeText(context, "Chọn model trước!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Name comes from the list size plus one: with two animations already stored, the new one
        // is "Anim_3".
        AnimationData anim = new AnimationData("Anim_" + (renderer.animations.size() + 1));
        anim.duration = 10f;
        anim.looping = true;

        Model3D m = renderer.getCurrentModel();
        // Seeds time-0 keys from the model's current transform, so playback starts from the pose
        // the model has right now.
        anim.addKeyframe(anim.posXKeys, 0, m.posX);
        anim.addKeyframe(anim.posYKeys, 0, m.posY);
        anim.addKeyframe(anim.posZKeys, 0, m.posZ);
        anim.addKeyframe(anim.rotXKeys, 0, m.rotX);
        anim.addKeyframe(anim.rotYKeys, 0, m.rotY);
        anim.addKeyframe(anim.rotZKeys, 0, m.rotZ);
        anim.addKeyframe(anim.scaleXKeys, 0, m.scaleX);
        anim.addKeyframe(anim.scaleYKeys, 0, m.scaleY);
        anim.addKeyframe(anim.scaleZKeys, 0, m.scaleZ);

        // Appended and made current but not put into modelAnimations; play() or playAll binds it
        // to a model before update() will advance it.
        renderer.animations.add(anim);
        renderer.currentAnimation = anim;

        updateDurationSlider(anim.duration);
        refresh();
    }

    private void createCameraAnimation() {
        // Replaces any existing camera animation, discarding its keys.
        renderer.cameraAnimation = new CameraAnimationData();
        // The millisecond timestamp suffix keeps successive camera animation names apart.
        renderer.cameraAnimation.name = "CameraAnim_" + System.currentTimeMillis();
        renderer.cameraAnimation.duration = 10f;
        renderer.cameraAnimation.looping = true;

        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.distanceKeys, 0, renderer.cameraDistance);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.rotXKeys, 0, renderer.cameraRotX);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.rotYKeys, 0, renderer.cameraRotY);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.targetXKeys, 0, renderer.cameraTargetX);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.targetYKeys, 0, renderer.cameraTargetY);
        renderer.cameraAnimation.addKeyframe(renderer.cameraAnimation.targetZKeys, 0, renderer.cameraTargetZ);

        updateDurationSlider(renderer.cameraAnimation.duration);
        refresh();
    }

    private void deleteAnimation() {
        if (isCameraMode) {
            // Camera deletion only drops the renderer's reference.
            renderer.cameraAnimation = null;
        } else {
            if (renderer.currentAnimation != null && renderer.animations.size() > 0) {
                renderer.animations.remove(renderer.currentAnimation);
                // removeIf on the values view deletes every map entry whose value is this
                // animation, so no model keeps playing it in update().
                renderer.modelAnimations.values().removeIf(renderer.currentAnimation::equals);
                // Falls back to the first remaining animation, or to null when the list is now
                // empty.
                renderer.currentAnimation = renderer.animations.isEmpty() ? null : renderer.animations.get(0);
            }
        }
        refresh();
    }

    // ==================== PLAY/STOP/LOOP ====================

    private void play() {
        // Acts only on the active mode's animation; does nothing to the data when there is none,
        // though the button still switches to pause.
        Object anim = getCurrentAnimation();
        if (anim instanceof AnimationData) {
            AnimationData a = (AnimationData) anim;
            a.isPlaying = true;
            Model3D m = renderer.getCurrentModel();
            // Binding matters because update() advances model animations only through
            // modelAnimations; the camera animation is read from the renderer directly.
            if (m != null) renderer.modelAnimations.put(m, a);
        } else if (anim instanceof CameraAnimationData) {
            CameraAnimationData c = (CameraAnimationData) anim;
            c.isPlaying = true;
        }
        btnPlay.setText("⏸");
        // Swaps the listener so the next press pauses instead of playing again.
        btnPlay.setOnClickListener(v -> pause());
    }

    private void pause() {
        Object anim = getCurrentAnimation();
        if (anim instanceof AnimationData) {
            ((AnimationData)anim).isPlaying = false;
        } else if (anim instanceof CameraAnimationData) {
            ((CameraAnimationData)anim).isPlaying = false;
        }
        btnPlay.setText("▶ Play");
        // Pausing keeps currentTime, so the next play resumes from the same point.
        btnPlay.setOnClickListener(v -> play());
    }

    private void stop() {
        Object anim = getCurrentAnimation();
        if (anim instanceof AnimationData) {
            AnimationData a = (AnimationData) anim;
            a.isPlaying = false;
            a.currentTime = 0;
            a.applyToModel(renderer.getCurrentModel());
            Model3D m = renderer.getCurrentModel();
            if (m != null) renderer.modelAnimations.remove(m);
        } else if (anim instanceof CameraAnimationData) {
            CameraAnimationData c = (CameraAnimationData) anim;
            c.isPlaying = false;
            c.currentTime = 0;
            c.applyToCamera(renderer);
        }
        updateTimeDisplay();
        updateSeekBar();
        if (markerView != null) markerView.invalidate();
        btnPlay.setText("▶ Play");
        btnPlay.setOnClickListener(v -> play());
    }

    /**
     * Flips looping on the active animation and dims the button to half opacity for one-shot;
     * nothing changes when there is no active animation.
     */
    private void toggleLoop() {
        Object anim = getCurrentAnimation();
        if (anim instanceof AnimationData) {
            AnimationData a = (AnimationData) anim;
            a.looping = !a.looping;
            btnLoop.setAlpha(a.looping ? 1.0f : 0.5f);
            btnLoop.setText(a.looping ? "🔁 Loop" : "➡ OneShot");
        } else if (anim instanceof CameraAnimationData) {
            CameraAnimationData c = (CameraAnimationData) anim;
            c.looping = !c.looping;
            btnLoop.setAlpha(c.looping ? 1.0f : 0.5f);
            btnLoop.setText(c.looping ? "🔁 Loop" : "➡ OneShot");
        }
    }

    // ==================== UPDATE ====================

    public void update(float dt) {
        // Update model animations
        for (Model3D m : renderer.models) {
            AnimationData anim = renderer.modelAnimations.get(m);
            if (anim != null && anim.isPlaying) {
                anim.currentTime += dt;
                // Overshoot is not carried over: at 9.95 s of 10 s with dt 0.1 the time reaches
                // 10.05 and a looping animation restarts at exactly 0, while a one-shot one is
                // clamped to 10 and stops.
                if (anim.currentTime >= anim.duration) {
                    if (anim.looping) anim.currentTime = 0;
                    else {
                        anim.currentTime = anim.duration;
                        anim.isPlaying = false;
                    }
                }
                // Applied on every advancing frame, including the frame where a one-shot animation
                // stops at its end.
                anim.applyToModel(m);
            }
        }

        // Update camera animation
        if (renderer.cameraAnimation != null && renderer.cameraAnimation.isPlaying) {
            renderer.cameraAnimation.currentTime += dt;
            if (renderer.cameraAnimation.currentTime >= renderer.cameraAnimation.duration) {
                if (renderer.cameraAnimation.looping) renderer.cameraAnimation.currentTime = 0;
                else {
                    renderer.cameraAnimation.currentTime = renderer.cameraAnimation.duration;
                    renderer.cameraAnimation.isPlaying = false;
                }
            }
            renderer.cameraAnimation.applyToCamera(renderer);
        }

        // While dragging, the user owns the thumb and labels, so the per-frame sync is skipped.
        if (!isDragging) {
            updateTimeDisplay();
            updateSeekBar();
            // Rebuilds the marker list every frame so markers and playhead follow playback.
            if (markerView != null) updateMarkers();
        }
    }

    // ==================== REFRESH ====================

    public void refresh() {
        // Each branch shows the active mode's animation, or clears the markers with an empty list
        // when it has none.
        if (isCameraMode) {
            if (renderer.cameraAnimation != null) {
                tvAnimName.setText("🎥 " + renderer.cameraAnimation.name);
                updateDurationSlider(renderer.cameraAnimation.duration);
                updateTimeDisplay();
                updateSeekBar();
                updateMarkers();
            } else {
                tvAnimName.setText("🎥 Camera (None)");
                if (markerView != null) markerView.setKeyTimes(new ArrayList<>());
            }
        } else {
            if (renderer.currentAnimation != null) {
                tvAnimName.setText("🎬 " + renderer.currentAnimation.name);
                updateDurationSlider(renderer.currentAnimation.duration);
                updateTimeDisplay();
                updateSeekBar();
                updateMarkers();
            } else {
                tvAnimName.setText("🎬 None");
                if (markerView != null) markerView.setKeyTimes(new ArrayList<>());
            }
        }

        // The loop button is only updated when an animation exists; otherwise it keeps its last
        // text and opacity.
        Object anim = getCurrentAnimation();
        if (anim instanceof AnimationData) {
            btnLoop.setAlpha(((AnimationData)anim).looping ? 1.0f : 0.5f);
            btnLoop.setText(((AnimationData)anim).looping ? "🔁 Loop" : "➡ OneShot");
        } else if (anim instanceof CameraAnimationData) {
            btnLoop.setAlpha(((CameraAnimationData)anim).looping ? 1.0f : 0.5f);
            btnLoop.setText(((CameraAnimationData)anim).looping ? "🔁 Loop" : "➡ OneShot");
        }
    }

    private void updateDurationSlider(float duration) {
        // Inverse of the duration slider mapping: 10 s gives progress 80. The clamp keeps
        // durations outside 2 to 300 s on the slider, so 1 s gives -10 and lands at 0.
        int progress = (int)((duration - 2.0f) * 10);
        durationSeekBar.setProgress(Math.min(2980, Math.max(0, progress)));
    }

    private void updateMarkers() {
        if (markerView == null) return;
        // Cleared first so times from the previously shown animation or mode do not linger.
        allKeyTimes.clear();

        if (isCameraMode && renderer.cameraAnimation != null) {
            addTimes(renderer.cameraAnimation.distanceKeys);
            addTimes(renderer.cameraAnimation.rotXKeys);
            addTimes(renderer.cameraAnimation.rotYKeys);
            addTimes(renderer.cameraAnimation.targetXKeys);
            addTimes(renderer.cameraAnimation.targetYKeys);
            addTimes(renderer.cameraAnimation.targetZKeys);
            // Sorted ascending so the shared list holds the times in order before the view draws
            // them.
            allKeyTimes.sort((a, b) -> Float.compare(a, b));
            markerView.setKeyTimes(allKeyTimes);
            markerView.setDuration(renderer.cameraAnimation.duration);
            markerView.setCurrentTime(renderer.cameraAnimation.currentTime);
            // Cyan markers mean camera keys and yellow markers mean model keys, so the color tells
            // the user which mode is being edited.
            markerView.setMarkerColor(0xFF00FFFF); // Cyan cho camera
        } else if (!isCameraMode && renderer.currentAnimation != null) {
            addTimes(renderer.currentAnimation.posXKeys);
            addTimes(renderer.currentAnimation.posYKeys);
            addTimes(renderer.currentAnimation.posZKeys);
            addTimes(renderer.currentAnimation.rotXKeys);
            addTimes(renderer.currentAnimation.rotYKeys);
            addTimes(renderer.currentAnimation.rotZKeys);
            addTimes(renderer.currentAnimation.scaleXKeys);
            addTimes(renderer.currentAnimation.scaleYKeys);
            addTimes(renderer.currentAnimation.scaleZKeys);
            allKeyTimes.sort((a, b) -> Float.compare(a, b));
            markerView.setKeyTimes(allKeyTimes);
            markerView.setDuration(renderer.currentAnimation.duration);
            markerView.setCurrentTime(renderer.currentAnimation.currentTime);
            markerView.setMarkerColor(0xFFFFFF00); // Yellow cho model
        } else {
            // Passes a fresh empty list instead of allKeyTimes, so the view stops sharing the
            // buffer until the next fill.
            markerView.setKeyTimes(new ArrayList<>());
        }
        markerView.invalidate();
    }

    private void addTimes(List<?> list) {
        if (list instanceof List) {
            for (Object obj : list) {
                float time = 0;
                if (obj instanceof AnimationData.Keyframe) {
                    time = ((AnimationData.Keyframe)obj).time;
                } else if (obj instanceof CameraAnimationData.Keyframe) {
                    // Elements of any other type are counted as time 0.
                    time = ((CameraAnimationData.Keyframe)obj).time;
                }
                // contains uses Float.equals, so equal times from different channels collapse into
                // one marker: nine keys at 2.5 s show as a single dot, while times that differ
                // even slightly stay separate.
                if (!allKeyTimes.contains(time)) allKeyTimes.add(time);
            }
        }
    }

    private void updateTimeDisplay() {
        Object anim = getCurrentAnimation();
        if (anim instanceof AnimationData) {
            AnimationData a = (AnimationData) anim;
            tvTime.setText(String.format(Locale.US, "%.2fs", a.currentTime));
            tvDuration.setText("/ " + String.format(Locale.US, "%.2fs", a.duration));
        } else if (anim instanceof CameraAnimationData) {
            CameraAnimationData c = (CameraAnimationData) anim;
            tvTime.setText(String.format(Locale.US, "%.2fs", c.currentTime));
            tvDuration.setText("/ " + String.format(Locale.US, "%.2fs", c.duration));
        }
    }

    private void updateSeekBar() {
        if (isDragging) return;
        Object anim = getCurrentAnimation();
        if (anim instanceof AnimationData) {
            AnimationData a = (AnimationData) anim;
            // Converts seconds back to thumb steps: 2.5 s of 10 s gives 250, and the clamp holds
            // the result within 0..1000.
            int progress = (int)(a.currentTime / a.duration * 1000);
            timeSeekBar.setProgress(Math.min(1000, Math.max(0, progress)));
        } else if (anim instanceof CameraAnimationData) {
            CameraAnimationData c = (CameraAnimationData) anim;
            int progress = (int)(c.currentTime / c.duration * 1000);
            timeSeekBar.setProgress(Math.min(1000, Math.max(0, progress)));
        }
    }

    private int dpToPx(int dp) {
        // The result is truncated toward zero: 8 dp at density 2.75 gives 22 px.
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }

    private Button createBtn(String text) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setTextSize(10);
        btn.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        btn.setMinWidth(0);
        // Zeroing both minimum widths lets each button shrink to its text so a row of several
        // buttons fits on narrow screens.
        btn.setMinimumWidth(0);
        return btn;
    }

    // ==================== PLAY ALL ====================
    private void playAll() {
        // Bật play cho TẤT CẢ animations
        for (AnimationData anim : renderer.animations) {
            // Every stored animation is started, but update() advances only those bound to a
            // model.
            anim.isPlaying = true;
            // Gán cho model tương ứng (nếu có)
            for (Model3D m : renderer.models) {
                // Binds an animation to the model whose name matches its own once the "Anim_"
                // prefix is removed: "Anim_Cube" goes to a model named "Cube". The first test
                // removes every "Anim_" occurrence, and the second drops only the first five
                // characters after a leading "Anim_".
                if (m.name.equals(anim.name.replace("Anim_", "")) || 
                    (anim.name.startsWith("Anim_") && m.name.equals(anim.name.substring(5)))) {
                    renderer.modelAnimations.put(m, anim);
                }
            }
        }
        // Bật play cho mọi animation đã gán vào model
        for (Model3D m : renderer.models) {
            AnimationData anim = renderer.modelAnimations.get(m);
            if (anim != null) anim.isPlaying = true;
        }
        if (renderer.cameraAnimation != null) renderer.cameraAnimation.isPlaying = true;
        
        btnPlay.setText("⏸");
        // This listener stops every stored animation and the camera animation, then pause() stops
        // the active one and restores the plain play listener.
        btnPlay.setOnClickListener(v -> {
            for (AnimationData a : renderer.animations) a.isPlaying = false;
            if (renderer.cameraAnimation != null) renderer.cameraAnimation.isPlaying = false;
            pause();
        });
        Toast.makeText(context, "▶▶ Playing ALL animations!", Toast.LENGTH_SHORT).show();
    }

    // ==================== STOP ALL ====================
    private void stopAll() {
        // Dừng TẤT CẢ animations
        for (AnimationData anim : renderer.animations) {
            // Rewinds every stored animation to 0, including those not bound to any model.
            anim.isPlaying = false;
            anim.currentTime = 0;
        }
        for (Model3D m : renderer.models) {
            AnimationData anim = renderer.modelAnimations.get(m);
            if (anim != null) {
                anim.isPlaying = false;
                anim.currentTime = 0;
                // Bound animations are re-applied so each model returns to its time-0 pose
                // immediately, not on the next update.
                anim.applyToModel(m);
            }
        }
        if (renderer.cameraAnimation != null) {
            renderer.cameraAnimation.isPlaying = false;
            renderer.cameraAnimation.currentTime = 0;
            renderer.cameraAnimation.applyToCamera(renderer);
        }
        // The current animation may not be bound to any model, so it is applied to the selected
        // model directly.
        if (renderer.currentAnimation != null) {
            renderer.currentAnimation.isPlaying = false;
            renderer.currentAnimation.currentTime = 0;
            if (renderer.getCurrentModel() != null) {
                renderer.currentAnimation.applyToModel(renderer.getCurrentModel());
            }
        }
        updateTimeDisplay();
        updateSeekBar();
        if (markerView != null) markerView.invalidate();
        btnPlay.setText("▶ Play");
        btnPlay.setOnClickListener(v -> play());
        Toast.makeText(context, "■ Stopped ALL animations!", Toast.LENGTH_SHORT).show();
    }

    // ==================== INNER CLASS KEYFRAME MARKER VIEW ====================
    private class KeyframeMarkerView extends View {
        /**
         * After updateMarkers runs, this may be allKeyTimes itself rather than a copy.
         */
        private List<Float> keyTimes = new ArrayList<>();
        /**
         * Defaults match getCurrentDuration's fallback, so the view draws sensibly before any
         * animation exists.
         */
        private float duration = 10f;
        private float currentTime = 0;
        private int markerColor = 0xFFFFFF00;
        private Paint markerPaint, currentPaint, bgPaint, linePaint;

        public KeyframeMarkerView(Context ctx) {
            super(ctx);
            markerPaint = new Paint();
            markerPaint.setStyle(Paint.Style.FILL);
            currentPaint = new Paint();
            currentPaint.setColor(0xFFFF0000);
            bgPaint = new Paint();
            bgPaint.setColor(Color.argb(80, 50, 50, 80));
            linePaint = new Paint();
            linePaint.setColor(Color.argb(60, 255, 255, 255));
            linePaint.setStrokeWidth(1);
        }

        public void setKeyTimes(List<Float> times) {
            // Keeps the caller's list by reference, so later changes to that list appear on the
            // next redraw.
            this.keyTimes = times;
            invalidate();
        }
        public void setDuration(float d) {
            this.duration = d;
            invalidate();
        }
        public void setCurrentTime(float t) {
            this.currentTime = t;
            invalidate();
        }
        public void setMarkerColor(int color) {
            this.markerColor = color;
            markerPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();

            // Background
            canvas.drawRect(0, 0, w, h, bgPaint);

            // Gridlines
            for (int i = 1; i < duration; i++) {
                float x = i / duration * w;
                canvas.drawLine(x, 0, x, h, linePaint);
            }

            // Keyframe markers
            for (float t : keyTimes) {
                if (duration > 0) {
                    // The key's fraction of the duration sets its horizontal position: 2.5 s of 10
                    // s on a 400 px wide view lands at x = 100.
                    float x = t / duration * w;
                    canvas.drawCircle(x, h/2, 7, markerPaint);
                    // Vẽ số giây
                    Paint textPaint = new Paint();
                    textPaint.setColor(0xFFFFFFFF);
                    textPaint.setTextSize(10);
                    // The one-decimal label sits 6 px left of the marker and 6 px above the bottom
                    // edge, under its dot.
                    canvas.drawText(String.format(Locale.US, "%.1f", t), x - 6, h - 6, textPaint);
                }
            }

            // Current time line
            if (duration > 0) {
                // The red playhead uses the same time-to-x mapping as the markers, so it passes
                // exactly over a dot when playback reaches that key.
                float x = currentTime / duration * w;
                canvas.drawLine(x, 0, x, h, currentPaint);
            }
        }
    }
}
