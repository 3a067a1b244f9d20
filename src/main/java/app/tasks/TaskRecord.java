/*
 * Packs several unrelated roles into one record whose three untyped slots are read according to
 * kind. The dedicated constructors each set a fixed kind and fill the slots for one role: a
 * work-request builder (3), a named list printer (2, whose list head is a kind-1 record), a
 * lifecycle event poster (6), an auth remote call (9), and holders for database statements (0) and
 * an update callback (11). The role methods cast the slots without checking kind, so buildWorkSpec
 * needs kind 3, accept needs kind 9 and observe needs kind 6; only toString switches on kind.
 * buildWorkSpec may be called repeatedly because it replaces the id and spec each time.
 */
package app.tasks;

import work.Constraints;
import work.Data;
import work.UpdateCallback;
import work.WorkRequest;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.y_2;
import androidx.work.impl.WorkDatabase_Impl;

import checks.NullChecks;

import collect.IterableSizing;
import collect.ListFactory;
import collect.MapSizing;

import com.google.android.gms.internal.auth.I0_2;
import com.google.android.gms.internal.auth.J0_2;
import com.google.android.gms.internal.auth.L0_2;

import completion.TaskSource;

import ranges.IndexProgression;
import ranges.IndexRange;

import remote.RemoteCall;

import seq.RangeSequence;
import seq.SequenceIterable;

import text.Delimiters;
import text.RangeIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskRecord implements RemoteCall {
   // selects which role this instance plays; the three slots below are interpreted accordingly
   public final int kind;
   public Object payload;
   public Object secondary;
   public Object tertiary;

   /**
    * Leaves all three slots null; the kind-2 constructor uses such a record as its list head.
    */
   public TaskRecord(int kind) {
      this.kind = kind;
   }

   /**
    * Kind 3: a random UUID as id, a WorkSpec naming the given worker class with all other fields
    * defaulted, and an insertion-ordered tag set seeded with the class name, so adding that name
    * again later is a no-op.
    */
   public TaskRecord(Class payload) {
      this.kind = 3;
      UUID uuid = UUID.randomUUID();
      NullChecks.checkValue(uuid, "randomUUID()");
      this.payload = uuid;
      String s = ((UUID)this.payload).toString();
      NullChecks.checkValue(s, "id.toString()");
      this.secondary = new WorkSpec(s, 0, payload.getName(), null, null, null, 0L, 0L, 0L, null, 0, 0, 0L, 0L, 0L, 0L, false, 0, 0, 0L, 0, 0, null, 16777210);
      String[] names = {payload.getName()};
      int capacity = MapSizing.capacityFor(1);
      Collection collection = new LinkedHashSet(capacity);
      collection.add(names[0]);
      this.tertiary = collection;
   }

   public TaskRecord(Object payload, Object secondary, Object tertiary, int kind) {
      this.kind = kind;
      this.payload = payload;
      this.secondary = secondary;
      this.tertiary = tertiary;
   }

   /**
    * Kind 2: secondary and tertiary start as the same empty kind-1 node. toString walks from that
    * node's tertiary link, so the head itself is never printed.
    */
   public TaskRecord(String payload) {
      this.kind = 2;
      Object expire = new TaskRecord(1);
      this.tertiary = expire;
      this.secondary = expire;
      this.payload = payload;
   }

   /**
    * Kind 6: a registry for the owner, and a Handler bound to the calling thread's Looper, so this
    * must be built on a thread that has one; tertiary starts null.
    */
   public TaskRecord(LifecycleOwner secondary) {
      this.kind = 6;
      this.payload = new LifecycleRegistry(secondary);
      this.secondary = new Handler();
   }

   /**
    * Kind 0: keeps the database and two DatabaseStatement objects made from it with the codes 2
    * and 3.
    */
   public TaskRecord(WorkDatabase_Impl payload) {
      this.kind = 0;
      new EntityAdapter(payload, 4);
      this.payload = payload;
      this.secondary = new DatabaseStatement(payload, 2);
      this.tertiary = new DatabaseStatement(payload, 3);
   }

   /**
    * Kind 9: stores the account, scope string and options bundle in the slot order that accept
    * reads them back.
    */
   public TaskRecord(com.google.android.gms.internal.auth.b_2 payload, Account secondary, String tertiary, Bundle kind) {
      this.kind = 9;
      this.payload = secondary;
      this.secondary = tertiary;
      this.tertiary = kind;
   }

   /**
    * Kind 11: the callback, a CopyOnWriteArrayList that can be iterated while other threads add to
    * it, and a HashMap.
    */
   public TaskRecord(UpdateCallback payload) {
      this.kind = 11;
      this.secondary = new CopyOnWriteArrayList();
      this.tertiary = new HashMap();
      this.payload = payload;
   }

   @Override
   public void accept(Object client, Object completion) {
      Account account = (Account)this.payload;
      String scope = (String)this.secondary;
      Bundle options = (Bundle)this.tertiary;
      com.google.android.gms.common.internal.a_2 gmsClient = (I0_2)client;
      TaskSource source = (TaskSource)completion;
      com.google.android.gms.internal.auth.a_2 service = (J0_2)gmsClient.q();
      L0_2 callback = new L0_2(source);
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(service.e);
      int marker = com.google.android.gms.internal.auth.g_2.a;
      parcel.writeStrongBinder(callback);
      com.google.android.gms.internal.auth.g_2.b(parcel, account);
      parcel.writeString(scope);
      com.google.android.gms.internal.auth.g_2.b(parcel, options);
      service.e(parcel, 1);
   }

   /**
    * Needs the kind-3 layout. Wraps the current id, spec and tags in a WorkRequest, checks
    * expedited rules and fills a default trace tag on that same spec object, then moves this
    * builder onto a new id and spec before returning.
    */
   public WorkRequest buildWorkSpec() {
      UUID id = (UUID)this.payload;
      WorkSpec spec = (WorkSpec)this.secondary;
      LinkedHashSet tags = (LinkedHashSet)this.tertiary;
      WorkRequest request = new WorkRequest(id, spec, tags);
      Constraints constraints = ((WorkSpec)this.secondary).constraints;
      boolean hasUnsupportedConstraints;
      // Only content URI triggers and the battery, charging and idle requirements count here;
      // network and storage requirements pass.
      if (constraints.contentUriTriggers.isEmpty() && !constraints.requiresBatteryNotLow && !constraints.requiresCharging && !constraints.requiresDeviceIdle) {
         hasUnsupportedConstraints = false;
      } else {
         hasUnsupportedConstraints = true;
      }

      WorkSpec current = (WorkSpec)this.secondary;
      // An expedited spec is rejected if it has such a constraint or any positive initial delay;
      // for example, an initialDelay of 1 throws.
      if (current.expedited) {
         if (hasUnsupportedConstraints) {
            throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");
         }

         if (current.initialDelay > 0L) {
            throw new IllegalArgumentException("Expedited jobs cannot be delayed");
         }
      }

      // default trace tag: last dot-separated segment of the worker class name, at most 127 chars
      if (current.traceTag == null) {
         // Example: "a.b.SyncWorker" splits into ["a", "b", "SyncWorker"] and gets the tag
         // "SyncWorker".
         String className = current.workerClassName;
         String[] delimiters = {"."};
         NullChecks.checkParameter(className, "<this>");
         String delimiter = delimiters[0];
         List parts;
         // Only an empty delimiter takes this range-based split; with "." the indexOf loop below
         // runs.
         if (delimiter.length() == 0) {
            RangeSequence rangeSequence = Delimiters.rangesOf(className, delimiters);
            SequenceIterable iterable = new SequenceIterable(rangeSequence);
            int size = IterableSizing.sizeOrDefault(iterable);
            ArrayList list = new ArrayList(size);
            parts = list;
            Iterator iterator = iterable.iterator();

            while(true) {
               RangeIterator rangeIterator = (RangeIterator)iterator;
               if (!rangeIterator.hasNext()) {
                  break;
               }

               IndexProgression range = (IndexRange)rangeIterator.next();
               NullChecks.checkParameter(range, "range");
               list.add(className.subSequence(range.first, range.last + 1).toString());
            }
         } else {
            // Cuts at each dot, resuming just past it, and then adds the remainder after the last
            // dot; "a." therefore yields ["a", ""] and the tag becomes empty.
            int index = Delimiters.indexOf(className, delimiter, 0, false);
            if (index != -1) {
               ArrayList list = new ArrayList(10);
               int start = 0;

               do {
                  list.add(className.subSequence(start, index).toString());
                  start = delimiter.length() + index;
                  index = Delimiters.indexOf(className, delimiter, start, false);
               } while(index != -1);

               list.add(className.subSequence(start, className.length()).toString());
               parts = list;
            } else {
               // A name without dots stays whole as a single part.
               parts = ListFactory.single(className.toString());
            }
         }

         String tag;
         // Picks the last part, which is the whole name when there was no dot.
         if (parts.size() == 1) {
            tag = (String)parts.get(0);
         } else {
            if (parts.isEmpty()) {
               throw new NoSuchElementException("List is empty.");
            }
            tag = (String)parts.get(parts.size() - 1);
         }

         int length = tag.length();
         int maxLength = 127;
         // Keeps only the first 127 characters, so a 200-character segment keeps indices 0 to 126;
         // the min inside substring always resolves to 127 on this path.
         if (length > 127) {
            int currentLength = tag.length();
            tag = tag.substring(0, 127 > currentLength ? currentLength : maxLength);
            NullChecks.checkValue(tag, "this as java.lang.String\u2026ing(startIndex, endIndex)");
         }

         current.traceTag = tag;
      }

      // Builds a new WorkSpec from the old one's fields under a fresh random id. The returned
      // request keeps the old spec object, so later edits through this builder do not touch it,
      // and the next buildWorkSpec call produces a different id.
      UUID newId = UUID.randomUUID();
      NullChecks.checkValue(newId, "randomUUID()");
      this.payload = newId;
      String idText = newId.toString();
      NullChecks.checkValue(idText, "id.toString()");
      WorkSpec other = (WorkSpec)this.secondary;
      NullChecks.checkParameter(other, "other");
      String workerClassName = other.workerClassName;
      int state = other.state;
      String inputMergerClassName = other.inputMergerClassName;
      Object emptyData = Data.EMPTY;
      Data input = new Data(other.input);
      Data output = new Data(other.output);
      long initialDelay = other.initialDelay;
      long intervalDuration = other.intervalDuration;
      long flexDuration = other.flexDuration;
      Object noConstraints = Constraints.NONE;
      Constraints copiedConstraints = new Constraints(other.constraints);
      int runAttemptCount = other.runAttemptCount;
      int backoffPolicy = other.backoffPolicy;
      long backoffDelayDuration = other.backoffDelayDuration;
      long lastEnqueueTime = other.lastEnqueueTime;
      long minimumRetentionDuration = other.minimumRetentionDuration;
      long scheduleRequestedAt = other.scheduleRequestedAt;
      boolean expedited = other.expedited;
      int outOfQuotaPolicy = other.outOfQuotaPolicy;
      int periodCount = other.periodCount;
      long nextScheduleTimeOverride = other.nextScheduleTimeOverride;
      int nextScheduleTimeOverrideGeneration = other.nextScheduleTimeOverrideGeneration;
      int stopReason = other.stopReason;
      String traceTag = other.traceTag;
      this.secondary = new WorkSpec(idText, state, workerClassName, inputMergerClassName, input, output, initialDelay, intervalDuration, flexDuration, copiedConstraints, runAttemptCount, backoffPolicy, backoffDelayDuration, lastEnqueueTime, minimumRetentionDuration, scheduleRequestedAt, expedited, outOfQuotaPolicy, periodCount, nextScheduleTimeOverride, nextScheduleTimeOverrideGeneration, stopReason, traceTag, 524288);
      return request;
   }

   /**
    * Needs the kind-6 layout. Calls run on the previously stored y_2 synchronously before creating
    * a new one from the registry and event. The new one is stored in tertiary and posted ahead of
    * any queued messages on the handler. On the first call tertiary is null, so nothing runs
    * early.
    */
   public void observe(Lifecycle.Event event) {
      y_2 previous = (y_2)this.tertiary;
      if (previous != null) {
         previous.run();
      }

      y_2 dispatch = new y_2((LifecycleRegistry)this.payload, event);
      this.tertiary = dispatch;
      ((Handler)this.secondary).postAtFrontOfQueue(dispatch);
   }

   @Override
   public String toString() {
      // Kind 2 prints as name{k=v, ...}: a null name prints only its value. An array value goes
      // through deepToString of a one-element array with the outer brackets trimmed, so an int
      // array of 1 and 2 prints as [1, 2]. With entries (id, 3) and (null, "x") under "Job", this
      // gives Job{id=3, x}. All other kinds fall back to the default Object form.
      switch(this.kind) {
         case 2:
            StringBuilder builder = new StringBuilder(32);
            builder.append((String)this.payload);
            builder.append('{');
            String separator = "";

            for(TaskRecord entry = (TaskRecord)((TaskRecord)this.secondary).tertiary; entry != null; entry = (TaskRecord)entry.tertiary) {
               Object value = entry.secondary;
               builder.append(separator);
               String name = (String)entry.payload;
               if (name != null) {
                  builder.append(name);
                  builder.append('=');
               }

               if (value != null && value.getClass().isArray()) {
                  String text = Arrays.deepToString(new Object[]{value});
                  builder.append(text, 1, text.length() - 1);
               } else {
                  builder.append(value);
               }

               separator = ", ";
            }

            builder.append('}');
            return builder.toString();

         default:
            return super.toString();
      }
   }
}
